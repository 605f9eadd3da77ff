package unnamed;

public final class ArrowKeyControl extends RaceScene {
    public ArrowKeyControl() {
        super(28, 7);
    }

    public final void syncDirection() {
        super.syncDirection();
        // Layer 5 selects entry 1, 7 entry 2, 8 entry 3 and 4 entry 4; any other layer selects
        // entry 0.
        byte state = Unit.root.game.stateB;
        ((SceneNode) scene).select(state == 1 ? 0 : state != 3 ? state != 4 ? state != 5 ? state != 7 ? state != 8 ? 0 : 3 : 2 : 1 : 4 : 0, true);
    }

    public final boolean onKeyPressed(int key) {
        boolean handled = true;
        int movement = -1;
        GameScreen screen = Unit.root.game;
        // Keys 93 to 97 give the layers that syncDirection selects as entries 0 to 4, in key
        // order.
        switch (key) {
            case 93:
                movement = 3;
                break;
            case 94:
                movement = 5;
                break;
            case 95:
                movement = 7;
                break;
            case 96:
                movement = 8;
                break;
            case 97:
                movement = 4;
                break;
            default:
                handled = super.onKeyPressed(key);
                break;
        }
        if (movement != -1) {
            if (movement != screen.stateB) {
                screen.selectLanguage((byte) movement);
            }
            // Texts already read stay in their pages: the open screens are closed (each drops its
            // page and node 15) and the game page and node 14 are dropped, so all are read again.
            while (screen.dialog != null) {
                Unit.clearMessages(1);
            }
            screen.deserializer.unloadNode(46);
            screen.deserializer.unloadNode(14);
            // The menu opens even when the layer was already current.
            screen.openMenu();
        }
        return handled;
    }
}
