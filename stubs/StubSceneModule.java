/*
 * Part of the stand-in for the game's server (the real one does not exist): module 2, the objects
 * in the scene (PacketHandler2.buildPacket / handlePacket).
 *   on 0x20000200 (map ready): 0x02000380 kind 4, the own player:
 *       u8 4, i32 id, i32 x, i32 y, u8 type, u8 0, u8 0, u8 level, UTF name, i32 maxHp, i32 hp,
 *       i32 50, i32 50, i32 status 0, 14 x u8 skill level 0
 *     then one 0x02000380 per NPC (u8 3, i32 id, i32 x, i32 y, u8 type, u8 0, UTF name),
 *     per monster (u8 2, i32 id, i32 x, i32 y, u8 type, u8 level, UTF name, i32 maxHp, i32 hp,
 *     u8 0, u8 0, i32 status 0) and per other player on the map (u8 1, the kind-4 fields up to
 *     the two i32 50, then i32 status 0); the others get this player as kind 1.
 *   0x02000100 position (i32 x, i32 y) -> kept; 0x02000180 (i32 id, i32 x, i32 y) to the others
 *   0x02000C00 revive -> 0x02000C80 (i32 id, i32 x, i32 y: the spawn tile), 0x02000B80 (i32 id,
 *     i32 hp, i32 maxHp, i32 50, i32 50)
 *   leaving the world -> 0x02000480 (i32 id, u8 0) to the others
 * Pixel positions put each object on the centre of its tile as TileMap computes it.
 */
import java.io.IOException;
import java.util.List;

public final class StubSceneModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        switch (cmd) {
        case 0x02000100: {
            int x = in.i32();
            int y = in.i32();
            if (s.role == null || !s.inWorld) {
                return true;
            }
            s.role.x = x;
            s.role.y = y;
            byte[] move = new StubOut().i32(s.role.id).i32(x).i32(y).toBytes();
            List<StubSession> others = s.others();
            for (int i = 0; i < others.size(); i++) {
                StubSession.sendQuietly(others.get(i), 0x02000180, move);
            }
            return true;
        }
        case 0x02000C00: {
            if (s.role == null) {
                return true;
            }
            StubWorld.GameMap map = s.world.map(s.role.mapId);
            s.role.x = map.pixelX(map.spawnA, map.spawnB);
            s.role.y = map.pixelY(map.spawnA, map.spawnB);
            s.send(0x02000C80, new StubOut().i32(s.role.id).i32(s.role.x).i32(s.role.y));
            s.send(0x02000B80, new StubOut().i32(s.role.id).i32(maxHp(s.role)).i32(maxHp(s.role)).i32(50).i32(50));
            return true;
        }
        default:
            return false;
        }
    }

    static int maxHp(StubWorld.Role r) {
        return 100 + 20 * (r.level - 1);
    }

    /** Sends the player's own spawn, then what stands on its map; tells the others. */
    public static void enterWorld(StubSession s) throws IOException {
        StubWorld.Role r = s.role;
        StubWorld.GameMap map = s.world.map(r.mapId);
        if (r.x < 0 || r.y < 0) {
            r.x = map.pixelX(map.spawnA, map.spawnB);
            r.y = map.pixelY(map.spawnA, map.spawnB);
        }
        StubOut own = player(r, 4).i32(0);
        for (int i = 0; i < 14; i++) {
            own.u8(0);
        }
        s.send(0x02000380, own);
        for (int i = 0; i < map.figures.size(); i++) {
            StubWorld.Figure f = map.figures.get(i);
            int x = map.pixelX(f.tileA, f.tileB);
            int y = map.pixelY(f.tileA, f.tileB);
            StubOut out = new StubOut().u8(f.kind).i32(f.id).i32(x).i32(y).u8(f.type);
            if (f.kind == 3) {
                out.u8(0).utf(f.name);
            } else {
                out.u8(f.level).utf(f.name).i32(f.maxHp).i32(f.maxHp).u8(0).u8(0).i32(0);
            }
            s.send(0x02000380, out);
        }
        List<StubSession> others = s.world.playersOn(r.mapId);
        s.inWorld = true;
        byte[] me = player(r, 1).i32(0).toBytes();
        for (int i = 0; i < others.size(); i++) {
            StubSession o = others.get(i);
            if (o != s && o.role != null) {
                s.send(0x02000380, player(o.role, 1).i32(0));
                StubSession.sendQuietly(o, 0x02000380, me);
            }
        }
    }

    /** The player record shared by kinds 4 (own) and 1 (another player). */
    private static StubOut player(StubWorld.Role r, int kind) {
        return new StubOut().u8(kind).i32(r.id).i32(r.x).i32(r.y).u8(r.type).u8(0).u8(0).u8(r.level)
                .utf(r.name).i32(maxHp(r)).i32(maxHp(r)).i32(50).i32(50);
    }

    /** Tells the other players on the map that this one has gone. */
    static void announceRemoval(StubSession s) {
        if (s.role == null) {
            return;
        }
        byte[] gone = new StubOut().i32(s.role.id).u8(0).toBytes();
        List<StubSession> others = s.others();
        for (int i = 0; i < others.size(); i++) {
            StubSession.sendQuietly(others.get(i), 0x02000480, gone);
        }
    }
}
