/**
 * Turns a server message code and its payload into client-side effects. For three codes it reads
 * one result byte, maps it to a fixed text and shows that text with DialogManager.showAlert; some
 * result values also call clearFlags, which zeroes soundId on every roster entity. For the fourth
 * code it reads two entity ids, attaches effect 26 to whichever exist in EntityManager's roster
 * and sets soundId 1 on the unit paired with the local player. Each handled case returns once its
 * work is done, and unlisted codes are ignored.
 */
public final class NetworkHandler {
    public static byte[] buildPacket(final int code) {
        final PacketBuffer builder = new PacketBuffer();
        return builder.toByteArray();
    }

    public static void handleServerMessage(final int code, final byte[] payload) {
        // Each case reads its fields from the start of the payload in a fixed order; a code not
        // listed reads nothing and returns without effect.
        final PacketBuffer reader = new PacketBuffer(payload);
        switch (code) {
            case 0x40000280: {
                // Values 0 to 6 each pick their own text; any other value, negative ones included,
                // falls to the default text.
                final byte resultCode = reader.readByte();
                String message = null;
                switch (resultCode) {
                    case 0:
                        message = "\u4f60\u8fd8\u6ca1\u7ed3\u5a5a\u5462!";
                        break;
                    case 1:
                        message = "\u79bb\u5a5a\u7684\u8bdd\u961f\u4f0d\u4e2d\u53ea\u80fd\u662f\u4f60\u4eec\u592b\u59bb\u4fe9!";
                        break;
                    case 2:
                        message = "\u79bb\u5a5a\u7684\u8bdd\u9700\u8981\u4f60\u4eec\u592b\u59bb\u7ec4\u961f!";
                        break;
                    case 3:
                        message = "\u4f60\u7684\u53e6\u4e00\u534a\u4e0d\u5728\u7ebf!";
                        break;
                    case 4:
                        message = "\u6211\u770b\u4e0d\u89c1\u4f60\u7684\u53e6\u4e00\u534a!";
                        break;
                    case 5:
                        message = "\u4f60\u4eec\u4e24\u4e2a\u4eba\u6ca1\u6709\u5a5a\u59fb\u5173\u7cfb!";
                        break;
                    case 6:
                        message = "\u597d\u4e86!\u4f60\u4eec\u6ca1\u6709\u4efb\u4f55\u5173\u7cfb\u4e86!";
                        // Only result 6 of this code also resets soundId on every entity, which
                        // removes the marks set by code 0x40000480.
                        clearFlags();
                        break;
                    default:
                        message = "\u79bb\u5a5a\u5931\u8d25!";
                        break;
                }
                // Every branch assigns a message, so the alert always shows one of these texts.
                DialogManager.showAlert(message);
                return;
            }
            case 0x40000380: {
                // Values 0 to 2 pick their own text, anything else the default, and only 2 clears
                // the flags.
                final byte resultCode = reader.readByte();
                String message = null;
                switch (resultCode) {
                    case 0:
                        message = "\u4f60\u8fd8\u6ca1\u7ed3\u5a5a\u5462";
                        break;
                    case 1:
                        message = "\u4f60\u6ca1\u6709\u4f11\u4e66\u4e0d\u80fd\u5f3a\u5236\u79bb\u5a5a!";
                        break;
                    case 2:
                        message = "\u5f3a\u5236\u79bb\u5a5a\u6210\u529f!";
                        clearFlags();
                        break;
                    default:
                        message = "\u5f3a\u5236\u79bb\u5a5a\u5931\u8d25!";
                        break;
                }
                DialogManager.showAlert(message);
                return;
            }
            case 0x40000180: {
                // Values 0 to 15 pick their own text and anything else the default; no result here
                // changes any state, so this case only shows an alert.
                final byte resultCode = reader.readByte();
                String message = null;
                switch (resultCode) {
                    case 0:
                        message = "\u4f60\u5df2\u7ecf\u7ed3\u8fc7\u5a5a\u4e86\uff01";
                        break;
                    case 1:
                        message = "\u961f\u4f0d\u4e2d\u53ea\u80fd\u6709\u4e24\u4e2a\u4eba!";
                        break;
                    case 2:
                        message = "\u4f60\u4eec\u5f97\u4e24\u4e2a\u4eba\u7ec4\u961f\u624d\u80fd\u7533\u8bf7\u7ed3\u5a5a!";
                        break;
                    case 3:
                        message = "\u4f60\u7684\u670b\u53cb\u4e0b\u7ebf\u4e86!";
                        break;
                    case 4:
                        message = "\u6211\u770b\u4e0d\u89c1\u4f60\u7684\u670b\u53cb\u554a!";
                        break;
                    case 5:
                        message = "\u4f60\u4eec\u4e24\u4e2a\u6027\u522b\u4e00\u6837\u554a!";
                        break;
                    case 6:
                        message = "\u4f60\u6ca1\u5230\u6cd5\u5b9a\u7ed3\u5a5a\u7b49\u7ea7!";
                        break;
                    case 7:
                        message = "\u4f60\u670b\u53cb\u6ca1\u5230\u6cd5\u5b9a\u7ed3\u5a5a\u7b49\u7ea7!";
                        break;
                    case 8:
                        message = "\u5f88\u9057\u61be,\u4f60\u670b\u53cb\u5df2\u7ecf\u7ed3\u8fc7\u5a5a\u4e86!";
                        break;
                    case 9:
                        message = "\u60f3\u7ed3\u5a5a\u7684\u8bdd\u9700\u8981\u961f\u957f\u6765\u7533\u8bf7!";
                        break;
                    case 10:
                        message = "\u4f60\u7684\u94b1\u4e0d\u591f\u624b\u7eed\u8d39\uff0c\u8d76\u5feb\u53bb\u60f3\u8f99\u5427!";
                        break;
                    case 11:
                        message = "\u4f60\u6ca1\u5e26\u7ed3\u5a5a\u7533\u8bf7\u4e66\u554a!";
                        break;
                    case 12:
                        message = "\u4f60\u670b\u53cb\u6ca1\u5e26\u7ed3\u5a5a\u7533\u8bf7\u4e66\u554a!";
                        break;
                    case 13:
                        message = "\u4f60\u9700\u8981\u5148\u628a\u4f60\u7684\u670b\u53cb\u52a0\u4e3a\u597d\u53cb!";
                        break;
                    case 14:
                        message = "\u4f60\u9700\u8981\u8ba9\u4f60\u7684\u670b\u53cb\u52a0\u4f60\u4e3a\u597d\u53cb!";
                        break;
                    case 15:
                        message = "\u606d\u559c\u4f60\u4eec\u5df2\u7ecf\u6210\u4e3a\u592b\u59bb\u4e86!";
                        break;
                    default:
                        message = "\u7ed3\u5a5a\u5931\u8d25!";
                        break;
                }
                DialogManager.showAlert(message);
                return;
            }
            // Payload holds two ints, read in this order. findById matches them against each
            // entity's id. Both units get effect 26 when present, and an id with no
            // matching entity is skipped.
            case 0x40000480: {
                final int id1 = reader.readInt();
                final int id2 = reader.readInt();
                GameObj unit1 = null;
                GameObj unit2 = null;
                // Each lookup returns the first roster entity with that id; when both ids are
                // equal the same unit gets effect 26 twice.
                unit1 = EntityManager.findById(id1);
                unit2 = EntityManager.findById(id2);
                if (unit1 != null) {
                    EffectManager.getInstance().attachEffect(unit1, 26);
                }
                if (unit2 != null) {
                    EffectManager.getInstance().attachEffect(unit2, 26);
                }
                // Flag the partner of the local player
                if (id1 == Player.getInstance().id) {
                    // Only one branch runs. If both ids equal the player's id, only unit2 is
                    // flagged.
                    if (unit2 != null) {
                        // Example: with the player's id 7, a payload of 7 then 12 sets soundId 1
                        // on entity 12, and 12 then 7 does the same; a payload without 7 marks
                        // nothing.
                        unit2.soundId = 1;
                    }
                } else if (id2 == Player.getInstance().id && unit1 != null) {
                    unit1.soundId = 1;
                }
                return;
            }
        }
    }

    /**
     * Used by the result byte handlers to undo the soundId 1 marks set for code 0x40000480; it
     * walks the static roster directly rather than through getInstance.
     */
    private static void clearFlags() {
        final int total = EntityManager.entities.size();
        for (int i = 0; i < total; i++) {
            final GameObj unit = (GameObj) EntityManager.entities.elementAt(i);
            // Every entry is reset to 0 whatever its kind or current value.
            unit.soundId = 0;
        }
    }
}
