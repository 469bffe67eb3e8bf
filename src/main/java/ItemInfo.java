/**
 * Plain record of one item's fields. The constructor copies seven values and ignores its boolean
 * and its last int.
 */
public final class ItemInfo
{
  public short itemId = -1;
  public byte slot = -1;
  public byte count = 0;
  public String title;
  public byte rarity = 0;
  public short code = 0;
  public byte quality = 0;
  


  public ItemInfo(short itemId, byte slot, byte count, String title, byte rarity, short code, byte quality, boolean flag, int unused)
  {
    this.itemId = itemId;
    this.slot = slot;
    this.count = count;
    this.title = title;
    this.rarity = rarity;
    this.code = code;
    this.quality = quality;
  }
  


  /**
   * A title "Potion" with count 3 prints as "Potion * 3".
   */
  public final String toString()
  {
    return title + " * " + count;
  }
}
