/*
 * Part of the stand-in for the game's server (the real one does not exist): module 5, chat
 * (ChatManager.buildPacket / receiveMessage).
 *   0x05000100 (u8 mode, i32 target, UTF text) -> 0x05000180 u8 channel = mode, i32 sender id,
 *     UTF sender name, UTF text; channel 1 (private) adds u8 status: 1 delivered, 0 target not
 *     online. Mode 1 goes to the target and back to the sender, other modes to every player in
 *     the world.
 *   0x05000200 channel mask: kept by the client only; no answer needed beyond the wait.
 */
import java.io.IOException;
import java.util.List;

public final class StubChatModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (cmd != 0x05000100 || in.length() == 0 || s.role == null) {
            return false;
        }
        int mode = in.u8();
        int target = in.i32();
        String text = in.utf();
        StubOut base = new StubOut().u8(mode).i32(s.role.id).utf(s.role.name).utf(text);
        if (mode == 1) {
            StubSession to = s.world.player(target);
            if (to != null && to != s) {
                StubSession.sendQuietly(to, 0x05000180, new StubOut().bytes(base.toBytes()).u8(1).toBytes());
            }
            s.send(0x05000180, new StubOut().bytes(base.toBytes()).u8(to != null ? 1 : 0));
            return true;
        }
        byte[] msg = base.toBytes();
        List<StubSession> all = s.world.players();
        if (!all.contains(s)) {
            s.send(0x05000180, msg);
        }
        for (int i = 0; i < all.size(); i++) {
            StubSession.sendQuietly(all.get(i), 0x05000180, msg);
        }
        return true;
    }
}
