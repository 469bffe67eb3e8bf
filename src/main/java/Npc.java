/*
 * Builds a non-player character from a spawn packet and draws it with an optional name label and
 * stance icon. onEvent reads the fields in packet order and sets HP and MP to a fixed 100. It then
 * converts the screen position to tile coordinates and marks that tile in TileMap. tick is empty.
 * render works from the shared scroll offsets, and i and i2 shift everything it draws by a fixed
 * amount.
 */
import javax.microedition.lcdui.Graphics;

public final class Npc extends GameObj {
    // icon beside the name, 0 none, 1 to 4
    public byte stance = 0;

    public Npc() {
        this.kind = (byte) 3;
    }

    /**
     * Fields are read in packet order: id, x, y, type byte, grade byte, then name.
     */
    public final void onEvent(PacketBuffer buffer) {
        this.speedMode = (byte) 0;
        this.id = buffer.readInt();
        this.x = buffer.readInt();
        this.y = buffer.readInt();
        this.typeIndex = buffer.readByte();
        // The type byte is still read so later fields stay aligned. typeIndex is then set to 0, so
        // loadSprite picks npcImages[0] for every NPC.
        this.typeIndex = (byte) 0;
        loadSprite();
        this.grade = buffer.readByte();
        this.name = buffer.readUTF2();
        this.maxHp = 100;
        this.hp = 100;
        this.maxMp = 100;
        this.mp = 100;
        // screenToTileY and screenToTileX take y first, then x. The tile pair found here goes to
        // setPosition in x, y order but to flagTile in y, x order.
        this.tileY = TileMap.screenToTileY(this.y, this.x);
        this.tileX = TileMap.screenToTileX(this.y, this.x);
        setPosition(this.tileX, this.tileY);
        TileMap.flagTile(this.tileY, this.tileX);
        setPhase((byte) 0);
        setMoveDir((byte) 2);
    }

    public final void tick() {
    }

    public final void render(Graphics graphics, int i, int i2) {
        // Anchor 20 is TOP|LEFT. The sprite is centred on x, with its bottom edge on y.
        graphics.drawImage(this.image, ((this.x - TileMap.scrollX) - (this.image.getWidth() >> 1)) + i, ((this.y - TileMap.scrollY) - this.image.getHeight()) + i2, 20);
        int i3 = 0;
        int i4 = 0;
        if (GameData.showNames || this == EntityManager.target) {
            if (this.stance != 0) {
                // These 9 px are room for the icon: when a stance icon is drawn, the name shifts
                // right by that much.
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
                // The icon frame is stance - 1 plus i3. Stance 1 shows frame 0 and stance 2 frame
                // 1. Stance 3 alternates frames 3 and 2, and stance 4 frames 5 and 4, changing
                // every 3 values of frameCounter. The icon's left edge lines up with where the
                // centred name would start.
                GameScreen2.panelArray[2].drawClippedFrame(graphics, ((this.x - TileMap.scrollX) - (GameScreen2.defaultFont.stringWidth(this.name) >> 1)) + i, ((this.y - TileMap.scrollY) - 46) + 5 + i2, (this.stance - 1) + i3, false);
            }
            if (i4 != 0) {
                // Each label is drawn twice, first in black 1 px right and down, then in its
                // colour on top, which gives a drop shadow.
                graphics.setColor(0);
                graphics.drawString(this.name, ((this.x - TileMap.scrollX) - (GameScreen2.defaultFont.stringWidth(this.name) >> 1)) + i4 + 1 + i, ((this.y - TileMap.scrollY) - 44) + 1 + i2, 20);
                graphics.setColor(i5);
                graphics.drawString(this.name, ((this.x - TileMap.scrollX) - (GameScreen2.defaultFont.stringWidth(this.name) >> 1)) + i4 + i, ((this.y - TileMap.scrollY) - 44) + i2, 20);
                return;
            }
            graphics.setColor(0);
            // Anchor 17 is TOP|HCENTER, so the name centres on x without measuring its width.
            graphics.drawString(this.name, (this.x - TileMap.scrollX) + 1 + i, ((this.y - TileMap.scrollY) - 44) + 1 + i2, 17);
            graphics.setColor(i5);
            graphics.drawString(this.name, (this.x - TileMap.scrollX) + i, ((this.y - TileMap.scrollY) - 44) + i2, 17);
            return;
        }
        // With names hidden, only the stance icon is drawn, 3 px left of x.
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
            GameScreen2.panelArray[2].drawClippedFrame(graphics, ((this.x - TileMap.scrollX) - 3) + i, ((this.y - TileMap.scrollY) - 46) + i2, (this.stance - 1) + i3, false);
        }
    }

    private void loadSprite() {
        this.image = GameScreen2.npcImages[this.typeIndex];
    }
}
