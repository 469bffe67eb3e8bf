/**
 * An Actor of type 3 that is filled entirely from a ByteStream record. The four lifecycle hooks do
 * nothing.
 */
public final class UnitSprite extends Actor
{

    public UnitSprite()
    {
        type = 3;
    }

    /**
     * Reads id, worldY before worldX, level, team and name. HP and MP are fixed at 100, and the
     * sprite is placed and marked on its computed tile.
     */
    public final void readFrom(ByteStream byteInput)
    {
        state = 0;
        id = byteInput.readInt();
        worldY = byteInput.readInt();
        worldX = byteInput.readInt();
        level = byteInput.readByte();
        team = byteInput.readByte();
        name = byteInput.readUTF2();
        hp = 100;
        maxHp = 100;
        mp = 100;
        maxMp = 100;
        tileY = MapScreen.screenToTileY(worldX, worldY);
        tileX = MapScreen.screenToTileX(worldX, worldY);
        place(tileX, tileY);
        MapScreen.markTile(tileY, tileX);
        setState((byte)0);
        onReset();
        setMode((byte)2);
    }

    public final void setCategory(byte byte0)
    {
        category = byte0;
    }

    public final void onActivate()
    {
    }

    public final void onUpdate()
    {
    }

    public final void onRelease()
    {
    }

    public final void onReset()
    {
    }
}
