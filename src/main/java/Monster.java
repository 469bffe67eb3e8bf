import javax.microedition.lcdui.Graphics;

public final class Monster extends Entity {
    public Monster() {
        faction = 2;
    }

    /**
     * Fields are read in the sender's order: int team, int x, int y, byte type, byte health,
     * string name, int score, int position, one skipped byte, byte pendingState. Reordering these
     * desyncs the rest of the buffer.
     */
    public final void onEvent(final PacketBuffer buffer) {
        animRow = 0;
        team = buffer.readInt();
        posX = buffer.readInt();
        posY = buffer.readInt();
        typeId = mapByte(buffer.readByte());
        // Must run after typeId is set, because it indexes the monster image arrays by typeId.
        tryChaseDiagonal();
        health = buffer.readByte();
        name = buffer.readString();
        curScore = buffer.readInt();
        prevPos = buffer.readInt();
        // The current position starts equal to the received one.
        curPos = prevPos;
        buffer.readByte();
        level = 100;
        curLives = 100;
        pendingState = buffer.readByte();
        // The tile is flagged at spawn and again every tick, so the monster always holds its tile.
        targetCol = TileMap.screenToTileY(posY, posX);
        targetRow = TileMap.screenToTileX(posY, posX);
        setPosition(targetRow, targetCol);
        TileMap.flagTile(targetCol, targetRow);
        setPhase((byte) 0);
        setMoveDir((byte) 2);
    }

    public final void tick() {
        updateAnimRow();
        updatePathSlots();
        // Only phase 1 moves. Phase 0 and any other phase just animate.
        switch (phase) {
            case 1:
                updateMovement();
                break;

            case 0:
                break;
        }
        advanceFrame();
        TileMap.flagTile(targetCol, targetRow);
    }

	private void tryChaseDiagonal() {
		this.sprite = GameScreen2.monsterImages[typeId];
        this.frames = GameScreen2.monsterFrames[typeId];
        this.frameTicks = GameScreen2.monsterPalettes[typeId];
        this.animTable = GameScreen2.monsterMeshes[typeId];
	}

    public final void render(final Graphics context, final int offsetX,
                             final int offsetY) {
        ResourceLoader.drawFrame(sprite, context,
                frames[animTable[animId][frameIdx]],
                frameTicks, posX - TileMap.scrollX + offsetX,
                posY - TileMap.scrollY + offsetY,
                mirrored);

        int healthBarOffsetY = 0;

        // The name shows only for the current target while health bars are on. It is drawn 49
        // pixels above posY, first in black one pixel down-right as a shadow, then in colour.
        // Anchor 17 is HCENTER plus TOP.
        if (GameData.showHealthBars && this == EntityManager.target) {
            int color = 0xff0000;

            // Yellow when pendingState is 0, red otherwise.
            if (this.pendingState == 0) {
                color = 0xffff00;
            }

            context.setColor(0);
            context.drawString(this.name, this.posX - TileMap.scrollX + 1
                    + offsetX, this.posY - TileMap.scrollY - 49 + 1 + offsetY, 17);
            context.setColor(color);
            context.drawString(this.name, this.posX - TileMap.scrollX
                    + offsetX, this.posY - TileMap.scrollY - 49 + offsetY, 17);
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
