/*
 * Part of the stand-in for the game's server (the real one does not exist): module 32, maps
 * (MapManager.compressMapCommand / parseMapCommand).
 *   after 0x01000200 enter: 0x20000180 u8 1, i16 mapId, u8 mapFlag 0, u8 mode 0, 8 portal slots
 *                           (u8 a, u8 b, u8 target map; u8 -1 x 3 when unused), 16 x u8 -1 cell
 *                           types, UTF map name, 8 x UTF ""
 *   0x20000300 (i32 1, i16 mapId) -> 0x20000280 i32 n, n bytes map blob:
 *                           UTF name, u8 0, i32 width, i32 height, i32 0, i32 0, width*height i16
 *                           tiles (x-major; tile id 1 everywhere)
 *   0x20000200 map ready -> the player's spawn and what stands near it (StubSceneModule)
 *   0x20000100 portal (u8 slot) -> the player leaves its map: 0x02000480 (i32 id, u8 0) for each
 *                           NPC, monster and other player there, then the header of the portal's
 *                           map (spawn tile); the client loads it as above. An unknown slot:
 *                           0x20000180 u8 0 (map not open; the client steps back)
 *   0x20000400 world map -> 0x20000480 i32 1 + index of the player's place, i16 n, per place
 *                           (UTF map name, i16 x, i16 y, u8 0, u8 zone, i16 place up, down, left,
 *                           right: where its portals lead, -1 none), i16 0 areas
 */
import java.io.IOException;
import java.util.List;

public final class StubMapModule implements StubModule {

    public boolean answer(StubSession s, int cmd, StubIn in) throws IOException {
        switch (cmd) {
        case 0x20000300: {
            in.i32();
            int mapId = in.i16();
            StubWorld.GameMap map = s.world.map(mapId);
            byte[] blob = blob(map);
            s.send(0x20000280, new StubOut().i32(blob.length).bytes(blob));
            return true;
        }
        case 0x20000200:
            if (s.role != null && !s.inWorld) {
                StubSceneModule.enterWorld(s);
            }
            return true;
        case 0x20000100:
            changeMap(s, in.u8());
            return true;
        case 0x20000400:
            worldMap(s);
            return true;
        default:
            return false;
        }
    }

    /** The change-map header: the map's portals, no extra cell types. */
    public static void sendMapHeader(StubSession s, StubWorld.GameMap map) throws IOException {
        StubOut out = new StubOut().u8(1).i16(map.id).u8(0).u8(0);
        List<StubWorld.Portal> portals = s.world.portalsOf(map.id);
        for (int i = 0; i < 8; i++) {
            if (i < portals.size()) {
                out.u8(portals.get(i).a).u8(portals.get(i).b).u8(portals.get(i).toMap);
            } else {
                out.u8(-1).u8(-1).u8(-1);
            }
        }
        for (int i = 0; i < 16; i++) {
            out.u8(-1);
        }
        out.utf(map.name);
        for (int i = 0; i < 8; i++) {
            out.utf("");
        }
        s.send(0x20000180, out);
    }

    /** The map data as TileMap.loadMapData parses it (ResourceLoader.loadBytes taken as identity). */
    public static byte[] blob(StubWorld.GameMap map) {
        StubOut out = new StubOut().utf(map.name).u8(0).i32(map.width).i32(map.height).i32(0).i32(0);
        for (int a = 0; a < map.width; a++) {
            for (int b = 0; b < map.height; b++) {
                out.i16(map.tiles[a][b]);
            }
        }
        return out.toBytes();
    }

    /**
     * Through the portal in this slot of the player's map: what the client sees there goes, and
     * the player comes to the spawn tile of the portal's map once the client has loaded it.
     */
    private static void changeMap(StubSession s, int slot) throws IOException {
        List<StubWorld.Portal> portals = s.role == null ? null : s.world.portalsOf(s.role.mapId);
        if (portals == null || slot < 0 || slot >= portals.size()) {
            s.send(0x20000180, new StubOut().u8(0));
            return;
        }
        s.leaveWorld();
        StubWorld.GameMap old = s.world.map(s.role.mapId);
        for (int i = 0; i < old.figures.size(); i++) {
            s.send(0x02000480, new StubOut().i32(old.figures.get(i).id).u8(0));
        }
        List<StubSession> others = s.world.playersOn(old.id);
        for (int i = 0; i < others.size(); i++) {
            s.send(0x02000480, new StubOut().i32(others.get(i).role.id).u8(0));
        }
        StubWorld.GameMap map = s.world.map(portals.get(slot).toMap);
        s.role.mapId = map.id;
        s.role.x = -1;
        s.role.y = -1;
        sendMapHeader(s, map);
    }

    /** One marker per place; each links to the places its map's portals lead to. */
    private static void worldMap(StubSession s) throws IOException {
        StubWorld w = s.world;
        int here = w.placeOf(s.role != null ? s.role.mapId : StubWorld.START_MAP);
        StubOut out = new StubOut().i32(here + 1).i16(w.places.size());
        for (int i = 0; i < w.places.size(); i++) {
            StubWorld.Place p = w.places.get(i);
            int[] links = { -1, -1, -1, -1 }; // up, down, left, right
            List<StubWorld.Portal> portals = w.portalsOf(p.mapId);
            for (int j = 0; j < portals.size(); j++) {
                int to = w.placeOf(portals.get(j).toMap);
                int dx = w.places.get(to).x - p.x;
                int dy = w.places.get(to).y - p.y;
                links[Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1)] = to;
            }
            out.utf(w.map(p.mapId).name).i16(p.x).i16(p.y).u8(0).u8(p.zone);
            out.i16(links[0]).i16(links[1]).i16(links[2]).i16(links[3]);
        }
        out.i16(0);
        s.send(0x20000480, out);
    }
}
