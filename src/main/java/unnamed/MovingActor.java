package unnamed;

// MovingActor: shell of map objects and effects (kinds 3, 7, 8, 9, 103, 104, 202-204, 1000): switches turn on
// when hit, breakables (103, 202) play their breaking action and vanish, pushable blocks (103) fall.
public class MovingActor extends Entity {
    private static final int HIT = 0x40100000;

    public boolean update() {
        if (!super.update()) {
            return false;
        }
        int kind = ActorDefs.kinds[typeId];
        if (hasFlag(HIT)) {
            clearFlag(HIT);
            if (kind == 9) {
                // switch: action 1 = on, kept as record attribute 3
                frameIndex = 1;
                if (actorId >= 0) {
                    setAttribute(actorId, (short) 3, 1);
                }
                setAction(1);
            } else if (kind == 103 || kind == 202) {
                setState(1);
                setAction(1);
            }
        }
        if (phase == 1 && sprite.hasState(4)) {
            deactivate(false);
        } else if (kind == 103) {
            moveStep();
        }
        return true;
    }
}
