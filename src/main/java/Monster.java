import javax.microedition.lcdui.Graphics;

public final class Monster extends GameObj {
    public Monster() {
        kind = 2;
    }

    /**
     * Fields are read in the sender's order: int id, int x, int y, byte type, byte grade,
     * string name, int maxHp, int lastHp, one skipped byte, byte pendingState. Reordering these
     * desyncs the rest of the buffer.
     */
    public final void onEvent(final PacketBuffer buffer) {
        speedMode = 0;
        id = buffer.readInt();
        x = buffer.readInt();
        y = buffer.readInt();
        typeIndex = mapByte(buffer.readByte());
        // Must run after typeIndex is set, because it indexes the monster image arrays by typeIndex.
        tryChaseDiagonal();
        grade = buffer.readByte();
        name = buffer.readUTF2();
        maxHp = buffer.readInt();
        lastHp = buffer.readInt();
        // The current position starts equal to the received one.
        hp = lastHp;
        buffer.readByte();
        mp = 100;
        maxMp = 100;
        pendingState = buffer.readByte();
        // The tile is flagged at spawn and again every tick, so the monster always holds its tile.
        tileY = TileMap.screenToTileY(y, x);
        tileX = TileMap.screenToTileX(y, x);
        setPosition(tileX, tileY);
        TileMap.flagTile(tileY, tileX);
        setPhase((byte) 0);
        setMoveDir((byte) 2);
    }

    public final void tick() {
        updateAnimRow();
        updatePathSlots();
        // Only phase 1 moves. Phase 0 and any other phase just animate.
        switch (action) {
            case 1:
                tickMoveAI();
                break;

            case 0:
                break;
        }
        advanceFrame();
        TileMap.flagTile(tileY, tileX);
    }

	private void tryChaseDiagonal() {
		this.image = GameScreen2.monsterImages[typeIndex];
        this.modules = GameScreen2.monsterFrames[typeIndex];
        this.moduleOffsets = GameScreen2.monsterPalettes[typeIndex];
        this.animations = GameScreen2.monsterMeshes[typeIndex];
	}

    public final void render(final Graphics context, final int offsetX,
                             final int offsetY) {
        ResourceLoader.drawFrame(image, context,
                modules[animations[anim][frame]],
                moduleOffsets, x - TileMap.scrollX + offsetX,
                y - TileMap.scrollY + offsetY,
                flipped);

        int healthBarOffsetY = 0;

        // The name shows only for the current target while health bars are on. It is drawn 49
        // pixels above y, first in black one pixel down-right as a shadow, then in colour.
        // Anchor 17 is HCENTER plus TOP.
        if (GameData.showHealthBars && this == EntityManager.target) {
            int color = 0xff0000;

            // Yellow when pendingState is 0, red otherwise.
            if (this.pendingState == 0) {
                color = 0xffff00;
            }

            context.setColor(0);
            context.drawString(this.name, this.x - TileMap.scrollX + 1
                    + offsetX, this.y - TileMap.scrollY - 49 + 1 + offsetY, 17);
            context.setColor(color);
            context.drawString(this.name, this.x - TileMap.scrollX
                    + offsetX, this.y - TileMap.scrollY - 49 + offsetY, 17);
        }
        drawPathNumbers(context, offsetX, offsetY);
    }

    /**
     * First row of mapNpcData whose column 0 equals value gives column 1. With no match the result
     * is 1.
     */
    private static byte mapByte(final byte value) {
        byte result = 1;
        final int mapSize = GameData.mapNpcData.length;
        for (int i = 0; i < mapSize; i++) {
            if (value == GameData.mapNpcData[i][0]) {
                result = GameData.mapNpcData[i][1];
                break;
            }
        }
        return result;
    }
}
