package unnamed;

// ActorDefs: per-definition tables loaded by SpriteDefs.loadTables (/bin/defs.bin).
public class ActorDefs {

    // [definition] = kind (shell and behaviour: 4, 9, 81, 100-111, 202, ...)
    public static short[] kinds;
    // [definition] = trait bits: 1 damageable, 8 reset home, 32 solid body
    public static short[] traits;
}
