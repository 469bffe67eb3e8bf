/*
 * Part of the stand-in for the game's server (the real one does not exist): module 32, maps
 * (MapManager.compressMapCommand / parseMapCommand).
 *   after 0x01000200 enter: 0x20000180 u8 1, i16 mapId, u8 mapFlag 0, u8 mode 0, 8 portals
 *                           (u8 -1, u8 -1, u8 -1), 16 x u8 -1 cell types, UTF map name, 8 x UTF ""
 *   0x20000300 (i32 1, i16 mapId) -> 0x20000280 i32 n, n bytes map blob:
 *                           UTF name, u8 0, i32 width, i32 height, i32 0, i32 0, width*height i16
 *                           tiles (x-major; tile id 1 everywhere)
 *   0x20000200 map ready -> the player's spawn and what stands near it (StubSceneModule)
 *   0x20000100 portal    -> 0x20000180 u8 0 (map not open; the client steps back)
 *   0x20000400 world map -> 0x20000480 i32 1, i16 1, (UTF name, i16 x, i16 y, u8 0, u8 0,
 *                           4 x i16 -1), i16 0
 */
import java.io.IOException;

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
            s.send(0x20000180, new StubOut().u8(0));
            return true;
        case 0x20000400:
            worldMap(s);
            return true;
        default:
            return false;
        }
    }

    /** The change-map header: no portals, no extra cell types. */
    public static void sendMapHeader(StubSession s, StubWorld.GameMap map) throws IOException {
        StubOut out = new StubOut().u8(1).i16(map.id).u8(0).u8(0);
        for (int i = 0; i < 8; i++) {
            out.u8(-1).u8(-1).u8(-1);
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

    /** One marker: the player's current map. */
    private static void worldMap(StubSession s) throws IOException {
        StubWorld.GameMap map = s.world.map(s.role != null ? s.role.mapId : StubWorld.START_MAP);
        StubOut out = new StubOut().i32(1).i16(1);
        out.utf(map.name).i16(88).i16(100).u8(0).u8(0).i16(-1).i16(-1).i16(-1).i16(-1);
        out.i16(0);
        s.send(0x20000480, out);
    }
}
