package unnamed;

public final class ArrowKeyControl extends RaceScene {
    public ArrowKeyControl() {
        super(28, 7);
    }

    public final void syncDirection() {
        super.syncDirection();
        // Language 5 selects entry 1, 7 entry 2, 8 entry 3 and 4 entry 4; any other one selects
        // entry 0.
        byte language = Unit.root.game.stateB;
        ((SceneNode) scene).select(language == 1 ? 0 : language != 3 ? language != 4 ? language != 5 ? language != 7 ? language != 8 ? 0 : 3 : 2 : 1 : 4 : 0, true);
    }

    public final boolean onKeyPressed(int key) {
        boolean handled = true;
        int language = -1;
        GameScreen screen = Unit.root.game;
        // Keys 93 to 97 give the languages that syncDirection selects as entries 0 to 4, in key
        // order.
        switch (key) {
            case 93:
                language = 3;
                break;
            case 94:
                language = 5;
                break;
            case 95:
                language = 7;
                break;
            case 96:
                language = 8;
                break;
            case 97:
                language = 4;
                break;
            default:
                handled = super.onKeyPressed(key);
                break;
        }
        if (language != -1) {
            if (language != screen.stateB) {
                screen.selectLanguage((byte) language);
            }
            // Texts already read stay in their pages: the open screens are closed (each drops its
            // page and node 15) and the game page and node 14 are dropped, so all are read again.
            while (screen.dialog != null) {
                Unit.popScreen(1);
            }
            screen.deserializer.unloadNode(46);
            screen.deserializer.unloadNode(14);
            // The menu opens even when the language was already current.
            screen.openMenu();
        }
        return handled;
    }
}
