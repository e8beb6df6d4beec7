package unnamed;

// ActionIds: action ids of the hero's sprite set per PlayerActor state; ACTION_FRAMES[state][0] is the
// action its setAction(state, -1, true) plays. Literal hero actions elsewhere: 18-26 combos, 38 world map, 40 dying.
public interface ActionIds {
    int[][] ACTION_FRAMES = {
            {0},                                       // 0 idle
            {0},                                       // 1 unused
            {1, 2},                                    // 2 walk, skid after walking
            {0, 0, 0, 27, 30, 0, 0, 31, 0, 0, 0, 32},  // 3 [3] air attack A (+1, +2 = 28, 29), [4] ground special,
                                                       //   [7] air attack B, [11] air attack C
            {3},                                       // 4 death
            {4},                                       // 5 hurt
            {5, 6, 7, 8, 9, 10, 11, 0, 0, 12},         // 6 take-off, rise, fall, side jump, side fall, flip,
                                                       //   high jump, -, -, air hurt
            {0},                                       // 7 unused
            {0},                                       // 8 unused
            {13, 14, 15, 16, 17, 34},                  // 9 crouch, stand up, crouch down, crouch walk, crouch hurt,
                                                       //   crouch attack (+1, +2 = 35, 36)
            {37, 43},                                  // 10 landing, hard landing
            {33},                                      // 11
            {44},                                      // 12 spell of skill slot 1
            {45},                                      // 13 spell of skill slot 0
            {41},                                      // 14 transform start
            {42},                                      // 15 transform end (suit 1)
            {39}                                       // 16 suit-1 special attack
    };
}
