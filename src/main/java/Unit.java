import javax.microedition.lcdui.Graphics;

public final class Unit extends GameObj {
    public Unit() {
        this.faction = (byte) 1;
    }

    /**
     * Packet order: team, x, y, type, sound byte, one ignored byte, health, name, score, position,
     * lives, level.
     */
    public final void onEvent(PacketBuffer buffer) {
        this.animRow = (byte) 0;
        this.team = buffer.readInt();
        this.posX = buffer.readInt();
        this.posY = buffer.readInt();
        this.typeId = buffer.readByte();
        // camp must be at least 1 before loadSprite, which indexes manImages by camp - 1.
        loadTypeData();
        loadSprite();
        this.soundId = buffer.readByte();
        buffer.readByte();
        this.health = buffer.readByte();
        this.name = buffer.readUTF();
        this.curScore = buffer.readInt();
        // prevPos and curPos start equal, so no movement is pending at spawn.
        this.prevPos = this.curPos = buffer.readInt();
        this.curLives = buffer.readInt();
        this.level = buffer.readInt();
        this.targetCol = TileMap.screenToTileY(this.posY, this.posX);
        this.targetRow = TileMap.screenToTileX(this.posY, this.posX);
        setMoveDir((byte) 2);
        setPosition(this.targetRow, this.targetCol);
        TileMap.flagTile(this.targetCol, this.targetRow);
        setPhase((byte) 0);
    }

    public final void tick() {
        switch (this.phase) {
            case 1:
                updateMovement();
                break;
            default:
                break;
        }
        advanceFrame();
        updatePathSlots();
        // The tile is flagged again every tick at the current target, after any movement.
        TileMap.flagTile(this.targetCol, this.targetRow);
    }

    public final void render(Graphics graphics, int i, int i2) {
        // With other players hidden, only units from a different camp are drawn.
        if (GameConfig.showOtherPlayers || (!GameConfig.showOtherPlayers && Player.getInstance().camp != this.camp)) {
            ResourceLoader.drawFrame(this.sprite, graphics, this.frames[this.animTable[this.animId][this.frameIdx]], this.paletteData, (this.posX - TileMap.scrollX) + i, (this.posY - TileMap.scrollY) + i2, this.mirrored);
            if (this.soundId == 1) {
                // The marker sits 7 px left of posX, and 25 or 35 px up depending on gameStatus.
                int i5 = this.posX - TileMap.scrollX;
                int i6 = this.posY - TileMap.scrollY;
                int i7 = i5 - 7;
                if (GameConfig.gameStatus > 0) {
                    i6 -= 25;
                } else {
                    i6 -= 35;
                }
                // globalTick is shared by every unit and advances once per marker drawn, so it
                // cycles faster with more markers on screen.
                GameObj.globalTick++;
                if (GameObj.globalTick >= GameObj.sequence.length) {
                    GameObj.globalTick = 0;
                }
                GameScreen2.topBar.draw(graphics, i7, i6, GameObj.sequence[GameObj.globalTick], false);
            }
        }
        if (GameConfig.showNames || (!GameConfig.showNames && this == EntityManager.target)) {
            int i8;
            if (Player.getInstance().camp == this.camp) {
                // 0x00FF00 marks the player's own camp and 0xFF0000 other camps. 0x5ADD03 marks
                // the target's team, shown only while names are on.
                i8 = 65280;
                // EntityManager.target must be non-null whenever a same-camp name is drawn.
                if (EntityManager.target.team == this.team && GameConfig.showNames) {
                    i8 = 5954819;
                }
            } else {
                i8 = 16711680;
            }
            if (GameConfig.showOtherPlayers || (!GameConfig.showOtherPlayers && Player.getInstance().camp != this.camp)) {
                graphics.setColor(0);
                graphics.drawString(this.name, (this.posX - TileMap.scrollX) + 1 + i, (this.posY - TileMap.scrollY) - 49 + 1 + i2, 17);
                graphics.setColor(i8);
                graphics.drawString(this.name, (this.posX - TileMap.scrollX) + i, (this.posY - TileMap.scrollY) - 49 + i2, 17);
            }
        }
        drawPathNumbers(graphics, i, i2);
    }

    private void loadSprite() {
        // Camp 1 maps to manImages[0]; type data comes from typeId.
        this.sprite = GameScreen2.manImages[this.camp - 1];
        this.frames = GameScreen2.frameData[this.typeId];
        this.paletteData = GameScreen2.paletteData[this.typeId];
        this.animTable = GameScreen2.meshData[this.typeId];
    }
}
