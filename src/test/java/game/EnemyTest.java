package game;

import static game.HeroTest.*;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Map 1's enemies (kinds 100-111, shots kind 4) hurt the hero; the fighters die. */
public class EnemyTest {
    /** The active actor of this kind (kind < 0: of actor record -kind), or null. */
    static Object find(int kind) throws Exception {
        // Walks the active list from activeHead via activeNext; a negative index ends it.
        Object[] actors = (Object[]) Host.get(GC, "actors");
        short[] kinds = (short[]) Host.get("unnamed.ActorDefs", "kinds");
        for (int i = Host.getInt(GC, "activeHead"); i >= 0; i = ((int[]) Host.get(GC, "activeNext"))[i]) {
            // With a negative kind, the match is on the record (actorId). So find(-id) tracks one
            // particular actor.
            if (kind < 0 ? hi(actors[i], "actorId") == -kind : kinds[hi(actors[i], "typeId")] == kind) {
                return actors[i];
            }
        }
        return null;
    }

    /** A fighter beside the hero turns to him and strikes, as its random choice may or may not have it
     *  do soon: kind 100 its first blow (phase 3, action 8), the boss its walk, whose body strikes. The
     *  hero, whom a shot may have just hit, can be hurt at once. */
    static void strike(Object e) throws Exception {
        // The boss (kind 105) uses animation 1 and action 6; the others use 3 and 8. Zeroing
        // invincibleTimer lets the strike land at once.
        boolean boss = ((short[]) Host.get("unnamed.ActorDefs", "kinds"))[hi(e, "typeId")] == 105;
        Host.sync(() -> {
            fld(hero(), "invincibleTimer").setInt(hero(), 0);
            e.getClass().getMethod("lockOn", Host.cls("unnamed.Entity")).invoke(e, hero());
            e.getClass().getMethod("setAnimation", int.class).invoke(e, boss ? 1 : 3);
            return e.getClass().getMethod("setAction", int.class).invoke(e, boss ? 6 : 8);
        });
    }

    /** The hero goes to x, then dx px from the actor of this kind till it hurts him; its record. */
    static int hurtBy(int kind, int x, int dx) throws Exception {
        put(hero(), x, 207);
        Host.until(() -> find(kind) != null, 60);
        Object e = find(kind);
        // Positions are fixed point with 8 fraction bits: 0x1B800 >> 8 = 440.
        put(hero(), (hi(e, "posX") >> 8) + dx, 207);
        short[] s = stats();
        int hp = s[0];
        if (kind == 100 || kind == 105) {
            strike(e);
        }
        // s is the live stats array, so the wait sees the hero's HP fall.
        Host.until(() -> s[0] < hp, 400);
        return hi(e, "actorId");
    }

    @Test
    public void eachKindHurtsTheHeroAndTheFightersDieForExpMoneyAndLevel() throws Exception {
        boot();
        Host.sync(() -> Host.call(GC, "teleport", 1, 120, 207, 0, true));
        Host.until(() -> Host.getInt(GC, "scene") == 4 && Host.getInt(GC, "currentMap") == 1, 600);
        short[] s = stats();
        // HP and s[1] go to 30000 so the hero survives every hit below.
        s[1] = s[0] = 30000;
        hurtBy(102, 340, 0); // timed hazard
        Object bouncer = find(-hurtBy(111, 660, 0));
        int y = hi(bouncer, "posY");
        Host.until(() -> hi(bouncer, "posY") != y, 10);
        put(hero(), 400, 207); // left of the shooting kind 100 (x 440) and the flyer
        Host.until(() -> find(4) != null, 400);
        int hp = s[0];
        Host.until(() -> s[0] < hp, 200); // a shot hits

        int level = s[19];
        s[35] = (short) (s[11] - 5); // a few kills from the next level
        for (int[] f : new int[][] {{100, 240, -30}, {101, 480, 0}, {105, 880, -30}}) {
            int id = hurtBy(f[0], f[1], f[2]);
            Host.frames(1);
            Object e = find(-id);
            assertTrue("flies", f[0] != 101 || hi(e, "posY") >> 8 < 180); // (its bar is under the HUD)
            assertTrue("health bar", f[0] == 101 || Arrays.stream(Host.screen()).filter(p -> p == 0xF00000).count() > 20);
            // Capping x at 860 keeps the fight left of the chest at 940, so no stray shot opens it
            // here.
            put(e, Math.min(hi(e, "posX") >> 8, 860), hi(e, "posY") >> 8); // fire at the chest (x 940) opens it
            long money = (Long) of(hero(), "money");
            // s[4] is raised only during the kill and set back to 10 after it. The timer keeps the
            // hero unhurt meanwhile.
            s[4] = 20000;
            fld(hero(), "invincibleTimer").setInt(hero(), 1000);
            short[] data = (short[]) Host.get("unnamed.SpriteDefs", "actorData");
            int off = ((int[]) Host.get("unnamed.SpriteDefs", "actorOffsets"))[id];
            // The loop ends when the record's flag 2 is set, not when the actor leaves the list.
            // 200 steps is the limit.
            for (int i = 0; (data[off + 2] & 2) == 0; i++) { // hit till it dies (record flag 2)
                if ((e = find(-id)) != null && ((short[]) of(e, "stats"))[0] > 0) {
                    put(hero(), (hi(e, "posX") >> 8) - 30, hi(e, "posY") >> 8);
                    Host.press(Host.FIRE);
                } else {
                    Host.frames(1);
                }
                assertTrue("killed " + f[0], i < 200);
            }
            assertTrue("gone", find(-id) == null);
            s[4] = 10;
            fld(hero(), "invincibleTimer").setInt(hero(), 0);
            assertTrue("money", (Long) of(hero(), "money") > money);
        }
        assertTrue("levelled up", s[19] > level);

        // each fighter keeps its own low-HP threshold: record 10 calls a copy of record 12 at HP 40, though
        // record 12 (threshold 0) starts after it
        put(hero(), 120, 207);
        for (int i = 0; find(-10) != null || find(-12) != null || Host.getInt(GC, "scene") != 4; i++) {
            if (Host.getInt(GC, "scene") == 15) { // the chest's dialog
                Host.press(Host.FIRE);
            } else {
                Host.frames(1);
            }
            assertTrue("gone from view", i < 200);
        }
        Host.sync(() -> {
            short[] data = (short[]) Host.get("unnamed.SpriteDefs", "actorData");
            int[] offs = (int[]) Host.get("unnamed.SpriteDefs", "actorOffsets");
            // Clearing flag 2 lets both records spawn again. Offset 51 gets the threshold 40 and
            // offset 52 the record 12 to call.
            data[offs[10] + 2] &= ~2; // alive again, if the kind-100 fight above killed it
            data[offs[12] + 2] &= ~2;
            data[offs[10] + 51] = 40;
            return data[offs[10] + 52] = 12;
        });
        put(hero(), 300, 207);
        Host.until(() -> find(-10) != null, 60);
        put(hero(), 520, 207);
        Host.until(() -> find(-12) != null, 60);
        Object e = find(-10);
        for (int i = 0; ((short[]) of(e, "stats"))[0] > 40; i++) {
            put(hero(), (hi(e, "posX") >> 8) - 30, 207);
            Host.press(Host.FIRE);
            assertTrue("hit", i < 50);
        }
        Host.until(() -> {
            Object[] actors = (Object[]) Host.get(GC, "actors");
            for (int i = Host.getInt(GC, "activeHead"); i >= 0; i = ((int[]) Host.get(GC, "activeNext"))[i]) {
                // The called copy shows as record 12 with a negative actorId.
                if (hi(actors[i], "recordIndex") == 12 && hi(actors[i], "actorId") < 0) {
                    return true;
                }
            }
            return false;
        }, 5);
    }
}
