/**
 * Runs the duel invitation exchange with the server. An invitation packet either shows a message
 * dialog with targetId 17000 or, when a dialog is pending, a duel is running or
 * DialogManager.drawn is set, is refused at once. handleEvent turns the player's answer into state
 * 1 or 2, sends packet 268435968, whose payload buildPacket fills with that state byte, and then
 * resets. The start packet links the local player and the partner to each other and targets the
 * partner; the end packet refuses any pending invitation, posts its message and unlinks them.
 * state, opponentId and isPk are static and shared across the handlers and buildPacket.
 */
public final class DuelManager
{
    /**
     * The reply byte for packet 268435968: 2 for a refusal, 1 for an agreement; it is also set to
     * 1 while the invitation dialog is being shown, and reset puts it back to 0.
     */
    public static byte state = 0;
    /**
     * Written by buildPacket as the only payload of packet 268435712; reset returns it to 0.
     */
    public static int opponentId = 0;
    public PagedMenu pkDialog = null;
    private static DuelManager instance = null;
    private static boolean isPk = false;

    private DuelManager()
    {
    }

    public static DuelManager getInstance2()
    {
        if (instance == null)
        {
            instance = new DuelManager();
        }
        return instance;
    }

    public final void handleEvent(Event msg)
    {
        // Events arriving without a pending invitation are ignored.
        if (pkDialog == null)
        {
            return;
        }
        // Type 2 agrees and type 3 refuses; in both cases the reply goes out before reset, because
        // reset zeroes state, the byte buildPacket writes for this packet id.
        if (msg.type == 2)
        {
            state = 1;
            DialogManager.dismissMessageDialog();
            isPk = true;
            GameScreen2.engine.send(268435968);
            reset();
            return;
        }
        if (msg.type == 3)
        {
            state = 2;
            DialogManager.dismissMessageDialog();
            isPk = false;
            GameScreen2.engine.send(268435968);
            reset();
        }
    }

    public final void reset()
    {
        // Besides destroying the dialog, reset drops the singleton, so the next getInstance2
        // builds a fresh manager.
        if (pkDialog != null)
        {
            pkDialog.destroy();
            DialogManager.dismissMessageDialog();
        }
        pkDialog = null;
        state = 0;
        opponentId = 0;
        // isPk is not touched here; only handleEvent, the duel start packet and endDuel change it.
        instance = null;
    }

    /**
     * Unlike reset, this drops the singleton without destroying a pending dialog or zeroing state.
     */
    public static void clearInstance()
    {
        instance = null;
    }

    /**
     * The duel is over (its end packet, or leaving the world): the partner is unlinked and
     * invitations are heard again.
     */
    public static void endDuel()
    {
        isPk = false;
        if (Player.getInstance().linked != null)
        {
            Player.getInstance().linked.linked = null;
            Player.getInstance().linked = null;
        }
    }

    public static void handlePacket(int packetId, byte[] data)
    {
        PacketBuffer buf = new PacketBuffer(data);
        switch (packetId)
        {
            case 268435840:
            {
                int mobId = buf.readInt();
                GameObj mob = (Unit) EntityManager.findById(mobId);
                // An unknown sender id ends handling with no reply sent.
                if (mob == null)
                {
                    return;
                }
                System.out.println(String.valueOf(new StringBuffer().append("getInstance().pkForm  : ").append(getInstance2().pkDialog)));
                System.out.println(String.valueOf(new StringBuffer().append("isPK : ").append(isPk)));
                // Refuse automatically while another dialog or duel is in progress
                if (getInstance2().pkDialog != null || isPk || DialogManager.drawn)
                {
                    state = 2;
                }
                else
                {
                    state = 1;
                }
                if (state == 1)
                {
                    String messageText = String.valueOf(new StringBuffer().append(mob.name).append("要和你切磋，同意吗？"));
                    getInstance2().pkDialog = DialogManager.showMessageDialog("", messageText);
                    // If no dialog could be shown, pkDialog stays null, handleEvent then ignores
                    // every event, and no reply is sent.
                    if (getInstance2().pkDialog != null)
                    {
                        getInstance2().pkDialog.targetId = 17000;
                    }
                    break;
                }
                // Reached only for an automatic refusal, so the reply carries state 2 right away.
                GameScreen2.engine.send(268435968);
            }
            break;
            case 268436096:
                // A server text is shown as a type 7 chat message and kept in the history.
                ChatManager._msgType = 7;
                ChatManager._currentMsg = buf.readUTF2();
                ChatManager.addHistory(ChatManager._msgType, ChatManager._currentMsg);
                GameScreen.restartMessageTimer();
                break;
            case 268436352:
            {
                isPk = true;
                ChatManager._msgType = 7;
                ChatManager._currentMsg = "切磋开始了";
                ChatManager.addHistory(ChatManager._msgType, ChatManager._currentMsg);
                GameScreen.restartMessageTimer();
                int playerId2 = buf.readInt();
                int targetId2 = buf.readInt();
                GameObj pk2;
                // The packet carries both fighters; the partner is whichever id is not the local
                // player's.
                if (playerId2 == Player.getInstance().id)
                {
                    pk2 = EntityManager.findById(targetId2);
                }
                else
                {
                    pk2 = EntityManager.findById(playerId2);
                }
                if (pk2 != null)
                {
                    Player.getInstance().linked = pk2;
                    pk2.linked = Player.getInstance();
                    EntityManager.getInstance();
                    EntityManager.setTarget(pk2);
                }
                break;
            }
            case 268436608:
            {
                // Any open message dialog is closed first, so the end message is not hidden behind
                // it.
                if (DialogManager.busy)
                {
                    DialogManager.dismissMessageDialog();
                }
                if (getInstance2().pkDialog != null)
                {
                    // The pending invitation is refused before its dialog is dropped.
                    state = 2;
                    GameScreen2.engine.send(268435968);
                    getInstance2().reset();
                }
                ChatManager._msgType = 7;
                ChatManager._currentMsg = buf.readUTF2();
                ChatManager.addHistory(ChatManager._msgType, ChatManager._currentMsg);
                GameScreen.restartMessageTimer();
                endDuel();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Unknown packet ids produce an empty payload.
     */
    public static byte[] buildPacket(int packetId)
    {
        PacketBuffer buf = new PacketBuffer();
        switch (packetId)
        {
            case 268435712:
                buf.writeInt(opponentId);
                break;
            case 268435968:
                buf.writeByte(state);
                break;
            default:
                break;
        }
        return buf.toByteArray();
    }
}
