package unnamed;

// Navigator: what the inactive hero holds; PlayerActor.switchSuit swaps it with the active hero's.
public final class Navigator {

    // uid (in equipItems) of the inactive hero's weapon, -1 = none
    public static short storedWeapon = -1;
    // the inactive hero's two skills: at first hero 1's pair (= SaveManager.startingItems of a new game)
    public static Entry[] storedSlots = {Entry.create((short) 2, GameData.heroes[1][3]), Entry.create((short) 2, GameData.heroes[1][5])};
}
