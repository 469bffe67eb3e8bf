/*
 * Part of the stand-in for the game's server (the real one does not exist): module 1, account and
 * roles on the game socket (LoginController.buildPacket / handleServerPacket).
 *   0x01000100 login   -> 0x01000180 u8 1, 3 x bool, per role (u8 level, UTF location, u8 race,
 *                         u8 class, UTF name), UTF notice; u8 5 when the session token is unknown
 *   0x01000300 create  -> 0x01000380 u8 1, UTF location | u8 0 (name taken or slot used)
 *   0x01000400 delete  -> 0x01000480 u8 ok, i32 role id
 *   0x01000200 enter   -> 0x01000580 the role's pet (StubPetModule), then the map flow of
 *                         StubMapModule (0x20000180 first)
 *   0x01000500 back to role select -> player leaves the world, 0x01000180 again
 *   0x01000F00 keep-alive, 0x01000800 key ack: no answer
 */
import java.io.IOException;

public final class StubLoginModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        switch (cmd) {
        case 0x01000100:
            login(s, in);
            return true;
        case 0x01000300:
            create(s, in);
            return true;
        case 0x01000400:
            delete(s, in);
            return true;
        case 0x01000200:
            enter(s, in);
            return true;
        case 0x01000500:
            s.leaveWorld();
            s.role = null;
            sendRoles(s, "\u8bf7\u9009\u62e9\u4eba\u7269"); // "choose a role"
            return true;
        case 0x01000F00:
        case 0x01000800:
            return true;
        default:
            return false;
        }
    }

    /**
     * The login body carries the token the HTTP service gave (as a UTF, after the server id and
     * two ints), then user and password; the account is found by its token.
     */
    private static void login(StubSession s, StubIn in) throws IOException {
        StubWorld.Account acc = s.world.findByToken(in.data());
        if (acc == null) {
            s.send(0x01000180, new StubOut().u8(5)); // session check failed
            return;
        }
        s.leaveWorld();
        s.account = acc;
        s.role = null;
        // "欢迎 <user> 来到本机服务器。" (welcome to this machine's server)
        sendRoles(s, "\u6b22\u8fce " + acc.user + " \u6765\u5230\u672c\u673a\u670d\u52a1\u5668\u3002");
    }

    private static void sendRoles(StubSession s, String notice) throws IOException {
        if (s.account == null) {
            s.send(0x01000180, new StubOut().u8(5));
            return;
        }
        StubOut out = new StubOut().u8(1);
        StubWorld.Role[] roles = s.account.roles;
        for (int i = 0; i < roles.length; i++) {
            out.bool(roles[i] != null);
        }
        for (int i = 0; i < roles.length; i++) {
            StubWorld.Role r = roles[i];
            if (r != null) {
                out.u8(r.level).utf(s.world.map(r.mapId).name).u8(r.race).u8(r.cls).utf(r.name);
            }
        }
        out.utf(notice);
        s.send(0x01000180, out);
    }

    /** Body: u8 slot, u8 type, u8 race, u8 class, UTF name. */
    private static void create(StubSession s, StubIn in) throws IOException {
        int slot = in.u8();
        int type = in.u8();
        int race = in.u8();
        int cls = in.u8();
        String name = in.utf();
        StubWorld.Role role = s.account == null ? null
                : s.world.createRole(s.account, slot, name, type, race, cls);
        if (role == null) {
            s.send(0x01000380, new StubOut().u8(0));
            return;
        }
        s.send(0x01000380, new StubOut().u8(1).utf(s.world.map(role.mapId).name));
    }

    /** Body: u8 slot. */
    private static void delete(StubSession s, StubIn in) throws IOException {
        int slot = in.u8();
        StubWorld.Role role = s.account == null ? null : s.world.deleteRole(s.account, slot);
        s.send(0x01000480, new StubOut().u8(role != null ? 1 : 0).i32(role != null ? role.id : 0));
    }

    /** Body: u8 slot. The client goes on to load the map. */
    private static void enter(StubSession s, StubIn in) throws IOException {
        int slot = in.u8();
        if (s.account == null || slot < 0 || slot >= s.account.roles.length || s.account.roles[slot] == null) {
            System.out.println("[stand-in game] enter: no role in slot " + slot);
            return;
        }
        s.leaveWorld();
        s.role = s.account.roles[slot];
        StubPetModule.sendPet(s);
        StubMapModule.sendMapHeader(s, s.world.map(s.role.mapId));
    }
}
