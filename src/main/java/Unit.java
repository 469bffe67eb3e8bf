import javax.microedition.lcdui.Graphics;

public final class Unit extends GameObj {
    // team roster record bytes (TeamManager); subtype 0..7 is derived from kind, tier and side
    public byte side;
    public byte flags;
    public byte subtype;

    public Unit() {
        this.kind = (byte) 1;
    }

    /**
     * Packet order: id, x, y, type, sound byte, one ignored byte, grade, name, maxHp, hp,
     * maxMp, mp.
     */
    public final void onEvent(PacketBuffer buffer) {
        this.speedMode = (byte) 0;
        this.id = buffer.readInt();
        this.x = buffer.readInt();
        this.y = buffer.readInt();
        this.typeIndex = buffer.readByte();
        // tier must be at least 1 before loadSprite, which indexes manImages by tier - 1.
        loadTypeData();
        loadSprite();
        this.soundId = buffer.readByte();
        buffer.readByte();
        this.grade = buffer.readByte();
        this.name = buffer.readUTF2();
        this.maxHp = buffer.readInt();
        // lastHp and hp start equal, so no movement is pending at spawn.
        this.lastHp = this.hp = buffer.readInt();
        this.maxMp = buffer.readInt();
        this.mp = buffer.readInt();
        this.tileY = TileMap.screenToTileY(this.y, this.x);
        this.tileX = TileMap.screenToTileX(this.y, this.x);
        setMoveDir((byte) 2);
        setPosition(this.tileX, this.tileY);
        TileMap.flagTile(this.tileY, this.tileX);
        setPhase((byte) 0);
    }

    public final void tick() {
        switch (this.action) {
            case 1:
                tickMoveAI();
                break;
            default:
                break;
        }
        advanceFrame();
        updatePathSlots();
        // The tile is flagged again every tick at the current target, after any movement.
        TileMap.flagTile(this.tileY, this.tileX);
    }

    public final void render(Graphics graphics, int i, int i2) {
        // With other players hidden, only units from a different camp are drawn.
        if (GameData.showOtherPlayers || (!GameData.showOtherPlayers && Player.getInstance().tier != this.tier)) {
            ResourceLoader.drawFrame(this.image, graphics, this.modules[this.animations[this.anim][this.frame]], this.moduleOffsets, (this.x - TileMap.scrollX) + i, (this.y - TileMap.scrollY) + i2, this.flipped);
            if (this.soundId == 1) {
                // The marker sits 7 px left of posX, and 25 or 35 px up depending on displayMode.
                int i5 = this.x - TileMap.scrollX;
                int i6 = this.y - TileMap.scrollY;
                int i7 = i5 - 7;
                if (GameData.displayMode > 0) {
                    i6 -= 25;
                } else {
                    i6 -= 35;
                }
                // sharedState is shared by every unit and advances once per marker drawn, so it
                // cycles faster with more markers on screen.
                GameObj.sharedState++;
                if (GameObj.sharedState >= GameObj.rep.length) {
                    GameObj.sharedState = 0;
                }
                GameScreen2.topBar.drawClippedFrame(graphics, i7, i6, GameObj.rep[GameObj.sharedState], false);
            }
        }
        if (GameData.showNames || (!GameData.showNames && this == EntityManager.target)) {
            int i8;
            if (Player.getInstance().tier == this.tier) {
                // 0x00FF00 marks the player's own camp and 0xFF0000 other camps. 0x5ADD03 marks
                // the target's team, shown only while names are on.
                i8 = 65280;
                // EntityManager.target must be non-null whenever a same-camp name is drawn.
                if (EntityManager.target.id == this.id && GameData.showNames) {
                    i8 = 5954819;
                }
            } else {
                i8 = 16711680;
            }
            if (GameData.showOtherPlayers || (!GameData.showOtherPlayers && Player.getInstance().tier != this.tier)) {
                graphics.setColor(0);
                graphics.drawString(this.name, (this.x - TileMap.scrollX) + 1 + i, (this.y - TileMap.scrollY) - 49 + 1 + i2, 17);
                graphics.setColor(i8);
                graphics.drawString(this.name, (this.x - TileMap.scrollX) + i, (this.y - TileMap.scrollY) - 49 + i2, 17);
            }
        }
        drawPathNumbers(graphics, i, i2);
    }

    private void loadSprite() {
        // tier 1 maps to manImages[0]; type data comes from typeIndex.
        this.image = GameScreen2.manImages[this.tier - 1];
        this.modules = GameScreen2.frameData[this.typeIndex];
        this.moduleOffsets = GameScreen2.paletteData[this.typeIndex];
        this.animations = GameScreen2.meshData[this.typeIndex];
    }
}
