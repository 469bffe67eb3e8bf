import javax.microedition.lcdui.Graphics;

public final class Npc extends GameObj {
    public Npc() {
        this.faction = (byte) 3;
    }

    /**
     * Fields are read in packet order: team, x, y, type byte, health byte, then name.
     */
    public final void onEvent(PacketBuffer buffer) {
        this.animRow = (byte) 0;
        this.team = buffer.readInt();
        this.posX = buffer.readInt();
        this.posY = buffer.readInt();
        this.typeId = buffer.readByte();
        // The type byte is still consumed to keep the stream aligned, but the sprite always comes
        // from npcImages[0].
        this.typeId = (byte) 0;
        loadSprite();
        this.health = buffer.readByte();
        this.name = buffer.readUTF();
        // Score, position, lives and level are not in this packet; they are fixed at 100.
        this.curScore = 100;
        this.curPos = 100;
        this.curLives = 100;
        this.level = 100;
        this.targetCol = TileMap.screenToTileY(this.posY, this.posX);
        this.targetRow = TileMap.screenToTileX(this.posY, this.posX);
        // setPosition takes row then column, while flagTile takes column then row.
        setPosition(this.targetRow, this.targetCol);
        TileMap.flagTile(this.targetCol, this.targetRow);
        setPhase((byte) 0);
        setMoveDir((byte) 2);
    }

    public final void tick() {
    }

    public final void render(Graphics graphics, int i, int i2) {
        // Anchor 20 is TOP|LEFT. The sprite is centred on posX, with its bottom edge on posY.
        graphics.drawImage(this.sprite, ((this.posX - TileMap.scrollX) - (this.sprite.getWidth() >> 1)) + i, ((this.posY - TileMap.scrollY) - this.sprite.getHeight()) + i2, 20);
        int i3 = 0;
        int i4 = 0;
        if (GameConfig.showNames || this == EntityManager.target) {
            if (this.stance != 0) {
                // A stance icon shifts the name 9 px right to make room for it.
                i4 = 9;
            }
            int i5 = 65535;
            if (i4 != 0) {
                // stances 3 and 4 blink between two icon frames
                if (this.stance == 3) {
                    if (GameScreen2.frameCounter % 6 < 3) {
                        i3 = 0 + 1;
                    }
                } else if (this.stance == 4) {
                    int i6 = 0 + 1;
                    i3 = i6;
                    if (GameScreen2.frameCounter % 6 < 3) {
                        i3 = i6 + 1;
                    }
                }
                // Icon frame is stance - 1 plus i3. Stance 3 alternates frames 2 and 3, stance 4
                // alternates 4 and 5, each held for 3 ticks.
                GameScreen2.panelArray[2].draw(graphics, ((this.posX - TileMap.scrollX) - (GameScreen2.defaultFont.stringWidth(this.name) >> 1)) + i, ((this.posY - TileMap.scrollY) - 46) + 5 + i2, (this.stance - 1) + i3, false);
            }
            if (i4 != 0) {
                graphics.setColor(0);
                // A black copy offset by 1 px is drawn first, as a shadow under the name.
                graphics.drawString(this.name, ((this.posX - TileMap.scrollX) - (GameScreen2.defaultFont.stringWidth(this.name) >> 1)) + i4 + 1 + i, ((this.posY - TileMap.scrollY) - 44) + 1 + i2, 20);
                graphics.setColor(i5);
                graphics.drawString(this.name, ((this.posX - TileMap.scrollX) - (GameScreen2.defaultFont.stringWidth(this.name) >> 1)) + i4 + i, ((this.posY - TileMap.scrollY) - 44) + i2, 20);
                return;
            }
            graphics.setColor(0);
            // Anchor 17 is TOP|HCENTER, so the name centres on posX without measuring its width.
            graphics.drawString(this.name, (this.posX - TileMap.scrollX) + 1 + i, ((this.posY - TileMap.scrollY) - 44) + 1 + i2, 17);
            graphics.setColor(i5);
            graphics.drawString(this.name, (this.posX - TileMap.scrollX) + i, ((this.posY - TileMap.scrollY) - 44) + i2, 17);
            return;
        }
        // With names hidden, only the stance icon is drawn, 3 px left of posX.
        if (this.stance != 0) {
            if (this.stance == 3) {
                if (GameScreen2.frameCounter % 6 < 3) {
                    i3 = 0 + 1;
                }
            } else if (this.stance == 4) {
                int i7 = 0 + 1;
                i3 = i7;
                if (GameScreen2.frameCounter % 6 < 3) {
                    i3 = i7 + 1;
                }
            }
            GameScreen2.panelArray[2].draw(graphics, ((this.posX - TileMap.scrollX) - 3) + i, ((this.posY - TileMap.scrollY) - 46) + i2, (this.stance - 1) + i3, false);
        }
    }

    private void loadSprite() {
        this.sprite = GameScreen2.npcImages[this.typeId];
    }
}
