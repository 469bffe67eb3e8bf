/**
 * Decodes server messages for the skill dialog and encodes its upgrade request, all through the
 * shared GameState.gameView.context. The refresh message replaces that context with one built from
 * 14 skill records and a points value, then switches screens. The result message marks the context
 * as succeeded or failed and shows a message. buildUpgradePacket reads the context's levels and
 * points back out for sending. Three static flags are set from a bitmask at the end of the refresh
 * message.
 */
public final class SkillUpgradeProtocol {
    /**
     * These start true and are overwritten from bits 0x4, 0x2 and 0x1 of the refresh message's
     * last byte.
     */
    public static boolean effectsEnabled = true;
    public static boolean soundEnabled = true;
    public static boolean hintsEnabled = true;
    
    /* Handles the skill list refresh (117440896) and the skill upgrade
       result (117441152) */
    public static void applyUpgradeData(final int type, final byte[] data) {
        final ByteStream byteStream = new ByteStream(data);
        switch (type) {
            case 117440896: {
                // Rows of the cost and requirement tables are chosen by player level minus one, so
                // level 1 uses row 0.
                final byte levelIndex = (byte)(Player2.getInstance().level - 1);
                GameState.gameView.context = new Context(0, 0, 160, 160, Player2.getInstance().classId);
                for (int i = 0; i < 14; ++i) {
                    // The message holds 14 records of five bytes each. Java evaluates arguments
                    // left to right, so the first four bytes fill the middle arguments and the
                    // fifth the last. After the records come a short of points and a flag byte,
                    // and the reads must keep this order.
                    GameState.gameView.context.setSkill(i, Context.skillCosts[levelIndex][i], byteStream.readByte(), byteStream.readByte(), byteStream.readByte(), byteStream.readByte(), Context.skillReqs[levelIndex][i], byteStream.readByte());
                }
                final byte[] levels = GameState.gameView.context.getLevels();
                // The levels are copied to the player only when there are exactly 14.
                if (levels.length == 14) {
                    Player2.skillLevels = levels;
                }
                GameState.gameView.context.setPoints(byteStream.readShort());
                GameState.gameView.context.setIcon(GameState.sprites[28]);
                GameState.gameView.context.setFrame(GameState.sprites[25]);
                GameState.gameView.context.getLevels();
                GameState.gameView.refresh();
                final byte flags = byteStream.readByte();
                SkillUpgradeProtocol.effectsEnabled = ((flags & 0x4) != 0x0);
                SkillUpgradeProtocol.soundEnabled = ((flags & 0x2) != 0x0);
                SkillUpgradeProtocol.hintsEnabled = ((flags & 0x1) != 0x0);
                // Both paths set dialog state 1. Opening from the map goes to screen 20; otherwise
                // screen 7 is used and then shown.
                if (GameState.gameView.fromMap) {
                    GameState.gameView.setState((byte)1);
                    GameState.changeScreen(20);
                    break;
                }
                GameState.gameView.setState((byte)1);
                GameState.changeScreen(7);
                GameState.showScreen((byte)1);
                break;
            }

            case 117441152:{
                final byte result = byteStream.readByte();
                String text = null;
                // Only result 1 counts as success; any other value marks failure.
                if (result == 1) {
                    text = "K\u1ef9 n\u0103ng n\u00e2ng c\u1ea5p th\u00e0nh c\u00f4ng!";
                    GameState.gameView.context.markSuccess();
                }
                else {
                    text = "Kh\u00f4ng \u0111\u1ec3 n\u00e2ng c\u1ea5p k\u1ef9 n\u0103ng!";
                    GameState.gameView.context.markFailure();
                }
                GameState.gameView.dialogPanel.attachTo((DialogPanel)null);
                GameState.gameView.dialogPanel.showMessage("result", text, (byte)1, 140);
                break;
            }
        }
    }
    
    /* Serializes the skill levels and points of the skill dialog for
       request 117441024 */
    public static byte[] buildUpgradePacket(final int type) {
        final ByteStream byteStream = new ByteStream();
        switch (type) {
            case 117441024: {
                // Writes one byte per skill level, then the points. An unrecognised type gives an
                // empty array.
                final byte[] levels = GameState.gameView.context.getLevels();
                for (int i = 0; i < levels.length; ++i) {
                    byteStream.writeByte(levels[i]);
                }
                byteStream.writeByte(GameState.gameView.context.points);
                break;
            }
        }
        return byteStream.toByteArray();
    }
}
