/*
 * Part of the stand-in for the game's server (the real one does not exist): module 16, duels
 * (DuelManager.buildPacket / handlePacket).
 *   0x10000100 invite (i32 opponent id) -> 0x10000180 (i32 inviter id) to the opponent; when the
 *     opponent is not in the world on the inviter's map, or is dueling or already invited,
 *     0x10000280 (UTF text) to the inviter instead.
 *   0x10000200 answer to the invitation (u8 1 accept, else refuse) -> accepted: 0x10000380
 *     (i32 inviter id, i32 opponent id) to both; refused: 0x10000280 (UTF text) to the inviter.
 *   a duelist leaving the world -> 0x10000480 (UTF text) to both duelists: the duel is over.
 * Module 16 raises no waiting notice in the client, so nothing else is answered.
 */
import java.io.IOException;

public final class StubDuelModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        if (s.role == null) {
            return false;
        }
        StubWorld w = s.world;
        Integer me = Integer.valueOf(s.role.id);
        switch (cmd) {
        case 0x10000100: {
            int id = in.i32();
            synchronized (w) {
                StubSession to = w.player(id);
                if (to == null || to == s || to.role.mapId != s.role.mapId) {
                    s.send(0x10000280, new StubOut().utf("\u5bf9\u65b9\u4e0d\u5728\u7ebf")); // not online
                } else if (w.duels.containsKey(Integer.valueOf(id)) || w.duelInvites.containsKey(Integer.valueOf(id))) {
                    s.send(0x10000280, new StubOut().utf("\u5bf9\u65b9\u6b63\u5fd9")); // busy
                } else {
                    w.duelInvites.put(Integer.valueOf(id), me);
                    StubSession.sendQuietly(to, 0x10000180, new StubOut().i32(s.role.id).toBytes());
                }
            }
            return true;
        }
        case 0x10000200: {
            int state = in.u8();
            synchronized (w) {
                Integer from = w.duelInvites.remove(me);
                StubSession inviter = from == null ? null : w.player(from.intValue());
                if (inviter == null) {
                    return true;
                }
                if (state == 1) {
                    w.duels.put(me, from);
                    w.duels.put(from, me);
                    byte[] start = new StubOut().i32(from.intValue()).i32(s.role.id).toBytes();
                    StubSession.sendQuietly(inviter, 0x10000380, start);
                    s.send(0x10000380, start);
                } else {
                    // "<name> refused your duel invitation"
                    StubSession.sendQuietly(inviter, 0x10000280, new StubOut()
                            .utf(s.role.name + "\u62d2\u7edd\u4e86\u4f60\u7684\u5207\u78cb\u9080\u8bf7").toBytes());
                }
            }
            return true;
        }
        default:
            return false;
        }
    }

    /** The player leaves the world: its invitation is dropped and its duel ends. */
    static void leave(StubSession s) {
        if (s.role == null) {
            return;
        }
        StubWorld w = s.world;
        Integer me = Integer.valueOf(s.role.id);
        synchronized (w) {
            w.duelInvites.remove(me);
            Integer other = w.duels.remove(me);
            if (other == null) {
                return;
            }
            w.duels.remove(other);
            // "The duel is over: <name> has left", to both; the one who leaves hears it while its
            // connection is open (back to role select)
            byte[] over = new StubOut().utf("\u5207\u78cb\u7ed3\u675f\uff0c" + s.role.name + "\u79bb\u5f00\u4e86").toBytes();
            StubSession o = w.player(other.intValue());
            if (o != null) {
                StubSession.sendQuietly(o, 0x10000480, over);
            }
            StubSession.sendQuietly(s, 0x10000480, over);
        }
    }
}
