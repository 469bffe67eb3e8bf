/*
 * Holds one map object's stats, tile and screen position, animation state and a queue of floating
 * hit numbers, and moves it each frame toward a goal tile. setPosition sets the goal. tickMoveAI
 * then picks a direction (a diagonal line first, then a straight line, then the axis kept in
 * chaseAxis, then any walkable neighbour), shifts the pixel position by one SPEED_TABLE step and
 * derives tileX and tileY again from x and y. tick derives speedMode from statusFlags, moves
 * values queued by recordMove into three popup slots, advances the animation frame and flags the
 * current tile in TileMap. The animation row is chosen through setPhase, setMoveDir and
 * selectAnim, and each of them restarts frame at 0. performAction turns a skill number into
 * effects by skillSet, and the draw helpers render the selection ring and popup digits relative to
 * TileMap's scroll.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameObj {
   /**
    * Counts movement steps since setPosition; tickMoveAI snaps the object onto its goal when this
    * reaches 60.
    */
   private byte moveTicks;
   /**
    * Axis that decideMove falls back to when neither chase helper finds a line: 0 steps along
    * columns toward goalTileX, 1 along rows toward goalTileY. tryDir overwrites it with the axis
    * of whichever direction it takes.
    */
   private byte chaseAxis = 0;
   public int id;
   public String name;
   public byte baseType;
   public byte typeParam;
   public byte skillSet;
   public byte kind;
   public byte typeIndex;
   /**
    * Set by loadTypeData to 1 for typeIndex 0 to 3 and to 2 above that.
    */
   public byte tier;
   public short points;
   public byte grade;
   public int attack;
   public int defense;
   public int hp;
   /**
    * hp as of the last recordMove call; recordMove compares hp against it to pick the sign of the
    * next popup value.
    */
   public int lastHp;
   public int maxHp;
   // MP: the blue bar, spent by skills
   public int mp;
   public int maxMp;
   /**
    * Stack of Integer popup values, filled by recordMove and drained by updatePathSlots. pop takes
    * the newest value first, and more than 12 pending values clear it along with every slot.
    */
   public Stack damageQueue;
   // per slot: [0] state (-1 free, 0 shown), [1] age in ticks, [2] value
   public int[][] damagePopups = new int[3][3];
   public byte mode = 0;
   public int offsetX;
   public int offsetY;
   /**
    * Phase passed to selectAnim: 0, 5 and 6 use the idle rows, 1 is walking, 2 and 4 are one-shot
    * actions that return to 0, and 3 is the single row 9, whose entry clears all popups.
    */
   public byte action;
   /**
    * Index into DIRECTION_OFFSETS, 1 to 8. findFreeDir can make it -1, and tickMove2 and
    * selectAnim then treat it as no direction.
    */
   public byte direction;
   /**
    * Screen pixel position before TileMap scrolling; tileX and tileY are derived from it after
    * each movement tick.
    */
   public int x;
   public int y;
   public boolean flipped;
   /**
    * Row of SPEED_TABLE, kept in step with statusFlags by updateAnimRow; row 3 is all zeros, so in
    * that mode the object does not move.
    */
   public byte speedMode;
   /**
    * tileX is the map column and tileY the map row; the TileMap calls here take the row first.
    */
   public int tileX;
   public int tileY;
   public int goalTileX;
   public int goalTileY;
   public int anchorX;
   public int anchorY;
   public byte layer = 0;
   public static byte sharedState;
   public static final byte[] rep = {0, 1, 2, 1};
   public GameObj linked = null;
   public byte alpha = 0;
   public Image image;
   public short[][] modules;
   public short[] moduleOffsets;
   public short[][] animations;
   /**
    * Index into animations; frame is the position within that row that advanceFrame walks through.
    */
   public byte anim;
   public byte frame = 0;
   /**
    * One flag per status, 22 in all, each rewritten by every setStatusFlags call.
    */
   public boolean[] statusFlags;
   public static final byte[] STATUS_ORDER = {0, 7, 9, 10, 11, 2, 5, 19, 12, 13, 15, 16, 1, 3, 8, 6, 4, 17, 14, 18, 20, 16};
   // per speed mode: straight x, straight y, diagonal x, diagonal y
   public static final byte[][] SPEED_TABLE = {{5, 4, 4, 2}, {2, 2, 2, 1}, {6, 4, 6, 3}, {0, 0, 0, 0}};
   public byte blink = 0;
   // 1 marks a married player (drawn by Unit, set by NetworkHandler)
   public byte soundId = 0;
   // monster name colour: 0 yellow, otherwise red
   public byte pendingState = 0;
   // per direction: row offset, column offset
   private static final byte[][] DIRECTION_OFFSETS = {{0, 0}, {-1, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, 0}, {0, -1}, {0, 1}, {1, 0}};
   /**
    * Frame counter for drawSelector's pulse, wrapping from 64 to 0; 64 is a multiple of 8, so the
    * wrap never breaks the pulse pattern.
    */
   private byte selectorTick = 0;

   /**
    * Sets a new goal and restarts the 60-step count, so each fresh goal gets the full budget
    * before tickMoveAI snaps.
    */
   public final void setPosition(int goalTileX, int goalTileY) {
      if(this.id == Player.getInstance().id) {
         ;
      }

      this.goalTileX = goalTileX;
      this.goalTileY = goalTileY;
      this.moveTicks = 0;
   }

   public final void tickMoveAI() {
      // Already on the goal tile: go back to phase 0, which also puts frame back to 0.
      if(this.goalTileX == this.tileX && this.goalTileY == this.tileY) {
         this.setPhase((byte)0);
      } else if(this.moveTicks == 60) {
         // moving for too long: snap straight onto the goal tile
         this.x = TileMap.tileToScreenX(this.goalTileY, this.goalTileX);
         this.y = TileMap.tileToScreenY(this.goalTileY, this.goalTileX);
         this.setPhase((byte)0);
         this.moveTicks = 0;
         System.out.println("jump");
      } else {
         // decideMove only sets direction; tickMove2 then applies the pixel step for it.
         this.decideMove();
         this.tickMove2();
         ++this.moveTicks;
      }

      // tileX and tileY follow whatever tile the new pixel position falls in, and the chase
      // helpers read them on the next tick.
      this.setTarget(toTileX(this.x, this.y), toTileY(this.x, this.y));
      TileMap.flagTile(this.tileY, this.tileX);
   }

   /**
    * Moves x and y by one SPEED_TABLE step for the current direction and speedMode. It sets action
    * to 1 without calling selectAnim, so anim changes only through setMoveDir or setPhase.
    * Example: speedMode 0 with direction 6 adds 4 to x and subtracts 2 from y.
    */
   public final void tickMove2() {
      this.action = 1;
      switch(this.direction) {
      // Directions 1 to 4, which change both tile row and column, move along one screen axis using
      // the straight entries.
      case 1:
         this.y -= SPEED_TABLE[this.speedMode][1];
         return;
      case 2:
         this.y += SPEED_TABLE[this.speedMode][1];
         return;
      case 3:
         this.x -= SPEED_TABLE[this.speedMode][0];
         return;
      case 4:
         this.x += SPEED_TABLE[this.speedMode][0];
         return;
      // Directions 5 to 8, which change one tile axis, move along both screen axes using the
      // diagonal entries.
      case 5:
         this.x -= SPEED_TABLE[this.speedMode][2];
         this.y -= SPEED_TABLE[this.speedMode][3];
         return;
      case 6:
         this.x += SPEED_TABLE[this.speedMode][2];
         this.y -= SPEED_TABLE[this.speedMode][3];
         return;
      case 7:
         this.x -= SPEED_TABLE[this.speedMode][2];
         this.y += SPEED_TABLE[this.speedMode][3];
         return;
      case 8:
         this.x += SPEED_TABLE[this.speedMode][2];
         this.y += SPEED_TABLE[this.speedMode][3];
         return;
      // Reached for direction 0 or -1; the position stays unchanged.
      default:
         System.out.println("Error!! GameObj : tickMove()");
      }
   }

   /**
    * Used when the goal shares this object's column or row. It steps straight toward the goal when
    * isWalkable is true for that neighbour, and otherwise tries a coin-flip pair of side directions.
    * It returns false when the goal is on neither line or no direction passed.
    */
   private boolean tryChaseStraight() {
      // Same column, so the goal lies along the row axis. The side steps use columns 7 and 6 with
      // axis 1, so decideMove keeps chasing the row later.
      if(this.goalTileX == this.tileX) {
         if(this.goalTileY > this.tileY) {
            TileMap.getInstance();
            if(TileMap.isWalkable(this.tileY + 1, this.tileX)) {
               this.setMoveDir((byte)8);
               return true;
            }

            if(this.tryDirOrFallback((byte)7, (byte)1, (byte)6, (byte)1)) {
               return true;
            }
         } else if(this.goalTileY < this.tileY) {
            TileMap.getInstance();
            if(TileMap.isWalkable(this.tileY - 1, this.tileX)) {
               this.setMoveDir((byte)5);
               return true;
            }

            if(this.tryDirOrFallback((byte)7, (byte)1, (byte)6, (byte)1)) {
               return true;
            }
         }
      } else if(this.goalTileY == this.tileY) {
         // Same row: the straight step is 7 or 6, and the side steps 5 and 8 move by row and
         // record axis 0.
         if(this.goalTileX > this.tileX) {
            TileMap.getInstance();
            if(TileMap.isWalkable(this.tileY, this.tileX + 1)) {
               this.setMoveDir((byte)7);
               return true;
            }

            if(this.tryDirOrFallback((byte)5, (byte)0, (byte)8, (byte)0)) {
               return true;
            }
         } else if(this.goalTileX < this.tileX) {
            TileMap.getInstance();
            if(TileMap.isWalkable(this.tileY, this.tileX - 1)) {
               this.setMoveDir((byte)6);
               return true;
            }

            if(this.tryDirOrFallback((byte)5, (byte)0, (byte)8, (byte)0)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Checks the two tiles that flank a diagonal step in direction side (1 to 4, as in
    * DIRECTION_OFFSETS). It is true only when isWalkable is false for both, and any other side gives
    * false. Takes the column before the row, unlike TileMap.
    */
   private static boolean isSideFree(int col, int row, int side) {
      switch(side) {
      case 1:
         TileMap.getInstance();
         if(!TileMap.isWalkable(row - 1, col)) {
            TileMap.getInstance();
            if(!TileMap.isWalkable(row, col - 1)) {
               return true;
            }
         }
         break;
      case 2:
         TileMap.getInstance();
         if(!TileMap.isWalkable(row + 1, col)) {
            TileMap.getInstance();
            if(!TileMap.isWalkable(row, col + 1)) {
               return true;
            }
         }
         break;
      case 3:
         TileMap.getInstance();
         if(!TileMap.isWalkable(row - 1, col)) {
            TileMap.getInstance();
            if(!TileMap.isWalkable(row, col + 1)) {
               return true;
            }
         }
         break;
      case 4:
         TileMap.getInstance();
         if(!TileMap.isWalkable(row + 1, col)) {
            TileMap.getInstance();
            if(!TileMap.isWalkable(row, col - 1)) {
               return true;
            }
         }
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * Looks for the goal on one of the four tile diagonals within 19 steps and heads along that
    * diagonal with directions 1 to 4. For a given goal at most one i can match, since i must equal
    * both the column and the row distance. At i = 0 each test means standing on the goal, which
    * tickMoveAI rules out before getting here. Example: a goal at tileX+3, tileY+3 matches the
    * first test at i = 3 and tries direction 2.
    */
   private boolean tryChaseDiagonal() {
      for(int i = 0; i < 20; ++i) {
         if(this.goalTileX - i == this.tileX && this.goalTileY - i == this.tileY) {
            // Every path in this branch returns true, including direction 2 taken with both
            // flanking tiles blocked and a failed side-step fallback.
            if(this.tryStep((byte)2)) {
               if(!isSideFree(this.tileX, this.tileY, 2)) {
                  return true;
               }
            } else if(this.tryDirOrFallback((byte)7, (byte)0, (byte)8, (byte)1)) {
               return true;
            }

            return true;
         }

         if(this.goalTileX + i == this.tileX && this.goalTileY + i == this.tileY) {
            // In the other three branches, a step whose flanking tiles are both blocked, or a
            // failed fallback, drops out of the if. The loop then ends with false and decideMove
            // tries tryChaseStraight, possibly after direction has already changed.
            if(this.tryStep((byte)1)) {
               if(!isSideFree(this.tileX, this.tileY, 1)) {
                  return true;
               }
            } else if(this.tryDirOrFallback((byte)5, (byte)1, (byte)6, (byte)0)) {
               return true;
            }
         } else if(this.goalTileX - i == this.tileX && this.goalTileY + i == this.tileY) {
            if(this.tryStep((byte)3)) {
               if(!isSideFree(this.tileX, this.tileY, 3)) {
                  return true;
               }
            } else if(this.tryDirOrFallback((byte)5, (byte)1, (byte)7, (byte)0)) {
               return true;
            }
         } else if(this.goalTileX + i == this.tileX && this.goalTileY - i == this.tileY) {
            if(this.tryStep((byte)4)) {
               if(!isSideFree(this.tileX, this.tileY, 4)) {
                  return true;
               }
            } else if(this.tryDirOrFallback((byte)8, (byte)1, (byte)6, (byte)0)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Sets only direction for this tick: diagonal line, then straight line, then the axis in
    * chaseAxis, then the first walkable neighbour. When the goal already shares the chased row or
    * column, the previous direction is kept.
    */
   private void decideMove() {
      if(!this.tryChaseDiagonal() && !this.tryChaseStraight()) {
         if(this.chaseAxis == 1) {
            if(this.goalTileY > this.tileY) {
               if(!this.tryStep((byte)8) && !this.tryDirOrFallback((byte)7, (byte)1, (byte)6, (byte)1)) {
                  // findFreeDir returns -1 when all eight neighbours fail, which leaves tickMove2
                  // with no direction to move in.
                  this.setMoveDir(this.findFreeDir());
                  return;
               }
            } else if(this.goalTileY < this.tileY && !this.tryStep((byte)5) && !this.tryDirOrFallback((byte)7, (byte)1, (byte)6, (byte)1)) {
               this.setMoveDir(this.findFreeDir());
               return;
            }
         } else if(this.chaseAxis == 0) {
            if(this.goalTileX > this.tileX) {
               if(!this.tryStep((byte)7) && !this.tryDirOrFallback((byte)5, (byte)0, (byte)8, (byte)0)) {
                  this.setMoveDir(this.findFreeDir());
                  return;
               }
            } else if(this.goalTileX < this.tileX && !this.tryStep((byte)6) && !this.tryDirOrFallback((byte)5, (byte)0, (byte)8, (byte)0)) {
               this.setMoveDir(this.findFreeDir());
            }
         }
      }

   }

   /**
    * Takes dir only when isWalkable is true for the neighbouring tile in that direction, and records
    * axis for decideMove.
    */
   private boolean tryDir(byte dir, byte axis) {
      // The row offset applies to tileY and the column offset to tileX.
      int row = this.tileY + DIRECTION_OFFSETS[dir][0];
      int col = this.tileX + DIRECTION_OFFSETS[dir][1];
      TileMap.getInstance();
      if(TileMap.isWalkable(row, col)) {
         this.setMoveDir(dir);
         this.chaseAxis = axis;
         return true;
      } else {
         return false;
      }
   }

   // tries the first direction on a coin flip, then the second, then the first again
   private boolean tryDirOrFallback(byte dir, byte axis, byte altDir, byte altAxis) {
      // Only the first direction can be tested twice, and the stored axis belongs to whichever
      // direction succeeded.
      return ResourceLoader.random(2) == 0 && this.tryDir(dir, axis)?true:(this.tryDir(altDir, altAxis)?true:this.tryDir(dir, axis));
   }

   /**
    * Like tryDir but leaves chaseAxis as it is.
    */
   private boolean tryStep(byte dir) {
      TileMap.getInstance();
      if(TileMap.isWalkable(this.tileY + DIRECTION_OFFSETS[dir][0], this.tileX + DIRECTION_OFFSETS[dir][1])) {
         this.setMoveDir(dir);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the first direction from 1 to 8 whose neighbour passes isWalkable, or -1 when none does.
    */
   private byte findFreeDir() {
      // Index 0 is the zero offset, so the loop skips it.
      int count = DIRECTION_OFFSETS.length;

      for(int dir = 1; dir < count; ++dir) {
         TileMap.getInstance();
         if(TileMap.isWalkable(this.tileY + DIRECTION_OFFSETS[dir][0], this.tileX + DIRECTION_OFFSETS[dir][1])) {
            return (byte)dir;
         }
      }

      return -1;
   }

   /**
    * Starts every status flag false, every popup slot free (-1) and the queue empty;
    * updatePathSlots and drawPathNumbers rely on the -1 marker.
    */
   public GameObj() {
      this.statusFlags = new boolean[22];
      int count = this.statusFlags.length;

      for(int i = 0; i < count; ++i) {
         this.statusFlags[i] = false;
      }

      this.damageQueue = new Stack();
      count = this.damagePopups.length;

      for(int i = 0; i < count; ++i) {
         this.damagePopups[i][0] = -1;
         this.damagePopups[i][1] = 0;
         this.damagePopups[i][2] = 0;
      }

   }

   /**
    * TileMap's converters take y before x; these wrappers take x first and swap the arguments.
    */
   public static int toTileX(int x, int y) {
      return TileMap.screenToTileX(y, x);
   }

   public static int toTileY(int x, int y) {
      return TileMap.screenToTileY(y, x);
   }

   /**
    * Sets the current tile, not the goal.
    */
   public final void setTarget(int tileX, int tileY) {
      this.tileX = tileX;
      this.tileY = tileY;
   }

   /**
    * Picks the phase's animation row for the current direction and restarts at frame 0 even when
    * the phase is unchanged. Phase 3 also drops every queued and shown popup.
    */
   public void setPhase(byte action) {
      this.action = action;
      this.selectAnim(this.action);
      this.frame = 0;
      if(this.action == 3) {
         this.damageQueue.removeAllElements();
         int count = this.damagePopups.length;

         for(int i = 0; i < count; ++i) {
            this.damagePopups[i][0] = -1;
            this.damagePopups[i][1] = 0;
            this.damagePopups[i][2] = 0;
         }
      }

   }

   private void updateMirror(byte dir) {
      if(dir != 4 && this.direction != 6) {
         this.flipped = false;
      } else {
         this.flipped = true;
      }
   }

   /**
    * Maps phase and direction to a row of animations. Directions 2 and 8 take the phase's first
    * row, 3, 4, 6 and 7 the second, and 1 and 5 the third; phase 3 always uses row 9. Example:
    * phase 1 with direction 7 gives row 4. Any other phase or direction leaves anim as it was.
    */
   public final void selectAnim(byte phase) {
      this.updateMirror(this.direction);
      switch(phase) {
      case 0:
      case 5:
      case 6:
         if(this.direction != 2 && this.direction != 8) {
            if(this.direction != 3 && this.direction != 7 && this.direction != 4 && this.direction != 6) {
               if(this.direction != 1 && this.direction != 5) {
                  break;
               }

               this.anim = 2;
               return;
            }

            this.anim = 1;
            return;
         }

         this.anim = 0;
         return;
      case 1:
         if(this.direction != 2 && this.direction != 8) {
            if(this.direction != 3 && this.direction != 7 && this.direction != 4 && this.direction != 6) {
               if(this.direction != 1 && this.direction != 5) {
                  break;
               }

               this.anim = 5;
               return;
            }

            this.anim = 4;
            return;
         }

         this.anim = 3;
         return;
      case 2:
         if(this.direction != 2 && this.direction != 8) {
            if(this.direction != 3 && this.direction != 7 && this.direction != 4 && this.direction != 6) {
               if(this.direction != 1 && this.direction != 5) {
                  break;
               }

               this.anim = 8;
               return;
            }

            this.anim = 7;
            return;
         }

         this.anim = 6;
         return;
      case 3:
         this.anim = 9;
         return;
      case 4:
         if(this.direction != 2 && this.direction != 8) {
            if(this.direction != 3 && this.direction != 7 && this.direction != 4 && this.direction != 6) {
               if(this.direction != 1 && this.direction != 5) {
                  break;
               }

               this.anim = 12;
               break;
            }

            this.anim = 11;
            return;
         }

         this.anim = 10;
         return;
      default:
         break;
      }

   }

   /**
    * Only a real change restarts frame, so calling this every tick with the same direction does
    * not restart the walk cycle.
    */
   public final void setMoveDir(byte direction) {
      if(this.direction != direction) {
         this.direction = direction;
         this.selectAnim(this.action);
         this.frame = 0;
      }

   }

   public void onEvent(PacketBuffer event) {
   }

   /**
    * Per-frame update order: speedMode from status flags, popup slots, animation frame, then
    * TileMap.flagTile for the current tile.
    */
   public void tick() {
      this.updateAnimRow();
      this.updatePathSlots();
      this.advanceFrame();
      TileMap.flagTile(this.tileY, this.tileX);
   }

   public void render(Graphics graphics, int offX, int offY) {
   }

   /**
    * Requires animations[anim] to exist. On the last frame, phases 0 and 1 loop, 2 and 4 return to
    * phase 0 through setPhase, 3 restarts its row, and 5, 6 and other values stay on the last
    * frame.
    */
   public final void advanceFrame() {
      if(this.frame < this.animations[this.anim].length - 1) {
         ++this.frame;
      } else {
         switch(this.action) {
         case 0:
         case 1:
            this.frame = 0;
            return;
         case 2:
         case 4:
            // Falls through into case 3, whose frame reset repeats what setPhase has already done.
            this.setPhase((byte)0);
         case 3:
            this.frame = 0;
            return;
         case 5:
         case 6:
         default:
         }
      }
   }

   /**
    * Picks speedMode from status flags 1, 3 and 14. Flag 3 takes priority and gives 3; flags 1 and
    * 14 both set or both clear give 0; only 1 gives 1; only 14 gives 2.
    */
   public final void updateAnimRow() {
      if(this.statusFlags[3]) {
         if(this.speedMode != 3) {
            this.speedMode = 3;
         }
      } else if(!this.statusFlags[1] && !this.statusFlags[14] || this.statusFlags[1] && this.statusFlags[14]) {
         if(this.speedMode != 0) {
            this.speedMode = 0;
         }
      } else if(this.statusFlags[1] && !this.statusFlags[14]) {
         if(this.speedMode != 1) {
            this.speedMode = 1;
         }
      } else if(!this.statusFlags[1] && this.statusFlags[14] && this.speedMode != 2) {
         this.speedMode = 2;
      }

   }

   /**
    * Copies three entries of row typeIndex of GameData.typeTable into baseType, skillSet and
    * typeParam, and sets tier. A negative or too-large typeIndex leaves all four fields untouched.
    */
   public final void loadTypeData() {
      if(this.typeIndex >= 0) {
         if(this.typeIndex < GameData.typeTable.length) {
            this.baseType = GameData.typeTable[this.typeIndex][0];
            this.skillSet = GameData.typeTable[this.typeIndex][1];
            this.typeParam = GameData.typeTable[this.typeIndex][2];
            if(this.typeIndex <= 3) {
               this.tier = 1;
            } else {
               this.tier = 2;
            }

         }
      }
   }

   /**
    * Starts the visuals of an action against other. Skill 0 is the basic action for any kind;
    * skills 1 to 14 show effects only for kinds 1 and 4, chosen by skillSet 1 to 4. attachEffect
    * is given an object and spawnEffect a pixel position. A null other does nothing at all, even
    * for effects meant for this object.
    */
   public final void performAction(GameObj other, int skill, byte dir) {
      if(other == null) {
         return;
      }

      // Phase 2 plays the one-shot action row; kind 4 keeps its current facing.
      if(skill == 0) {
         this.setPhase((byte)2);
         if(this.kind != 4) {
            this.setMoveDir(dir);
         }

         EffectManager.getInstance().attachEffect(other, 36);
         return;
      }

      // Skill numbers with an empty case, and any skillSet outside 1 to 4, show nothing.
      if(this.kind == 1 || this.kind == 4) {
         switch(this.skillSet) {
         case 1:
            switch(skill) {
            case 1:
               EffectManager.getInstance().attachEffect(this, 0);
               EffectManager.getInstance().attachEffect(other, 1);
               return;
            case 2:
               EffectManager.getInstance().attachEffect(this, 12);
               return;
            case 3:
               EffectManager.getInstance().attachEffect(this, 0);
               EffectManager.getInstance().attachEffect(other, 2);
               return;
            case 4:
               EffectManager.getInstance().attachEffect(this, 3);
               return;
            case 5:
               EffectManager.getInstance().attachEffect(this, 4);
               return;
            case 6:
               EffectManager.getInstance().attachEffect(this, 0);
               EffectManager.getInstance().attachEffect(other, 5);
               EffectManager.getInstance().attachEffect(other, 2);
               return;
            case 7:
               return;
            case 8:
               EffectManager.getInstance().attachEffect(this, 6);
               return;
            case 9:
               return;
            case 10:
               EffectManager.getInstance().attachEffect(this, 7);
               return;
            case 11:
               return;
            case 12:
               EffectManager.getInstance().attachEffect(other, 16);
               return;
            case 13:
               return;
            case 14:
               EffectManager.getInstance().attachEffect(this, 0);
               EffectManager.getInstance().attachEffect(this, 8);
               return;
            default:
               return;
            }
         case 2:
            switch(skill) {
            case 1:
               EffectManager.getInstance().attachEffect(other, 2);
               return;
            case 2:
               EffectManager.getInstance().attachEffect(other, 5);
               EffectManager.getInstance().attachEffect(other, 2);
               return;
            case 3:
               EffectManager.getInstance().spawnEffect(this.x, this.y, 21);
               return;
            case 4:
               EffectManager.getInstance().attachEffect(this, 6);
               EffectManager.getInstance().attachEffect(this, 5);
               return;
            case 5:
               return;
            case 6:
               EffectManager.getInstance().attachEffect(other, 22);
               return;
            case 7:
               EffectManager.getInstance().attachEffect(other, 23);
               return;
            case 8:
               EffectManager.getInstance().spawnEffect(other.x, other.y, 24);
               return;
            case 9:
               EffectManager.getInstance().attachEffect(other, 25);
               return;
            case 10:
               return;
            case 11:
               return;
            case 12:
               EffectManager.getInstance().attachEffect(this, 7);
               return;
            case 13:
               EffectManager.getInstance().attachEffect(this, 35);
               return;
            case 14:
               EffectManager.getInstance().attachEffect(other, 0);
               EffectManager.getInstance().attachEffect(other, 13);
               return;
            default:
               return;
            }
         case 3:
            switch(skill) {
            case 1:
               EffectManager.getInstance().attachEffect(other, 16);
               return;
            case 2:
               EffectManager.getInstance().attachEffect(other, 28);
               return;
            case 3:
               EffectManager.getInstance().attachEffect(other, 30);
               EffectManager.getInstance().attachEffect(other, 31);
               return;
            case 4:
               EffectManager.getInstance().attachEffect(other, 30);
               EffectManager.getInstance().attachEffect(other, 28);
               EffectManager.getInstance().attachEffect(other, 29);
               return;
            case 5:
               EffectManager.getInstance().attachEffect(this, 11);
               EffectManager.getInstance().attachEffect(this, 30);
               EffectManager.getInstance().attachEffect(this, 14);
               return;
            case 6:
               return;
            case 7:
               EffectManager.getInstance().attachEffect(other, 27);
               return;
            case 8:
               EffectManager.getInstance().attachEffect(other, 33);
               EffectManager.getInstance().attachEffect(other, 34);
               return;
            case 9:
               EffectManager.getInstance().attachEffect(other, 16);
               EffectManager.getInstance().attachEffect(other, 5);
               return;
            case 10:
               EffectManager.getInstance().attachEffect(other, 20);
               return;
            case 11:
               EffectManager.getInstance().attachEffect(other, 13);
               EffectManager.getInstance().attachEffect(other, 29);
               return;
            case 12:
               EffectManager.getInstance().attachEffect(other, 32);
               EffectManager.getInstance().attachEffect(other, 30);
               return;
            case 13:
               EffectManager.getInstance().attachEffect(other, 17);
               EffectManager.getInstance().attachEffect(other, 26);
               EffectManager.getInstance().attachEffect(other, 0);
               return;
            case 14:
               EffectManager.getInstance().attachEffect(other, 29);
               EffectManager.getInstance().attachEffect(other, 30);
               return;
            default:
               return;
            }
         case 4:
            switch(skill) {
            case 1:
               return;
            case 2:
               EffectManager.getInstance().attachEffect(other, 9);
               return;
            case 3:
               return;
            case 4:
               EffectManager.getInstance().attachEffect(other, 10);
               return;
            case 5:
               EffectManager.getInstance().attachEffect(this, 12);
               return;
            case 6:
               EffectManager.getInstance().spawnEffect(this.x, this.y, 13);
               EffectManager.getInstance().spawnEffect(this.x, this.y, 14);
               EffectManager.getInstance().spawnEffect(this.x, this.y, 15);
               return;
            case 7:
               return;
            case 8:
               EffectManager.getInstance().attachEffect(other, 16);
               return;
            case 9:
               return;
            case 10:
               EffectManager.getInstance().attachEffect(other, 17);
               return;
            case 11:
               EffectManager.getInstance().attachEffect(other, 18);
               return;
            case 12:
               EffectManager.getInstance().attachEffect(other, 19);
               return;
            case 13:
               EffectManager.getInstance().attachEffect(this, 0);
               EffectManager.getInstance().attachEffect(this, 29);
               return;
            case 14:
               EffectManager.getInstance().attachEffect(this, 20);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Builds a new object with the same identity, stats and tiles. Screen position, animation data,
    * status flags, speedMode, tier and lastHp start at the constructor's defaults, and the popup
    * queue starts empty.
    */
   public final GameObj copy() {
      GameObj copy;
      (copy = new GameObj()).kind = this.kind;
      copy.typeParam = this.typeParam;
      copy.skillSet = this.skillSet;
      copy.typeIndex = this.typeIndex;
      copy.id = this.id;
      copy.name = this.name;
      copy.grade = this.grade;
      copy.hp = this.hp;
      copy.maxHp = this.maxHp;
      copy.mp = this.mp;
      copy.maxMp = this.maxMp;
      copy.attack = this.attack;
      copy.defense = this.defense;
      copy.goalTileX = this.goalTileX;
      copy.goalTileY = this.goalTileY;
      copy.tileX = this.tileX;
      copy.tileY = this.tileY;
      return copy;
   }

   /**
    * Draws a pulsing elliptical ring under the object: red when ResourceLoader.isHostile reports
    * it hostile to the player, green otherwise. Each call advances selectorTick, so the pulse
    * speed follows how often this is drawn.
    */
   public final void drawSelector(Graphics graphics, int offX, int offY) {
      int height = 0;
      int width = 0;
      ++this.selectorTick;
      if(this.selectorTick >= 64) {
         this.selectorTick = 0;
      }

      // pulse the ring size every four ticks
      if(this.selectorTick % 8 < 4) {
         width = 20;
         height = 10;
      } else {
         width = 18;
         height = 8;
      }

      if(ResourceLoader.isHostile(this, Player.getInstance())) {
         graphics.setColor(16711680);
      } else {
         graphics.setColor(65280);
      }

      // Centres the ellipse on the object's scrolled position; with width 20 the left edge is 10
      // pixels left of x.
      int left = this.x - TileMap.scrollX - width / 2;
      int top = this.y - TileMap.scrollY - height / 2;
      // An arc size equal to the box makes drawRoundRect trace an ellipse; the second ring, one
      // pixel larger on each side, makes the outline two pixels thick.
      graphics.drawRoundRect(left + offX, top + offY, width, height, width, height);
      graphics.drawRoundRect(left - 1 + offX, top - 1 + offY, width + 2, height + 2, width + 2, height + 2);
   }

   /**
    * Flag i becomes true when mask shares any bit with GameData.statusMasks[i], so statusMasks
    * needs at least 22 entries.
    */
   public final void setStatusFlags(int mask) {
      int count = this.statusFlags.length;

      for(int i = 0; i < count; ++i) {
         if((mask & GameData.statusMasks[i]) != 0) {
            this.statusFlags[i] = true;
         } else {
            this.statusFlags[i] = false;
         }
      }

   }

   /**
    * Moves at most one queued value into the lowest free slot, then ages each shown slot. A slot
    * is aged in the same call that fills it, so it is freed on the seventh call, when its age
    * reaches 7.
    */
   public final void updatePathSlots() {
      // Nothing to do when the queue is empty and all three slots are free.
      if(this.damageQueue.size() != 0 || this.damagePopups[0][0] != -1 || this.damagePopups[1][0] != -1 || this.damagePopups[2][0] != -1) {
         // move the next queued value into a free slot
         if(this.damageQueue.size() != 0) {
            // With all three slots busy, the value waits in the queue.
            if(this.damagePopups[0][0] == -1) {
               this.damagePopups[0][0] = 0;
               this.damagePopups[0][1] = 0;
               this.damagePopups[0][2] = ((Integer)this.damageQueue.pop()).intValue();
            } else if(this.damagePopups[1][0] == -1) {
               this.damagePopups[1][0] = 0;
               this.damagePopups[1][1] = 0;
               this.damagePopups[1][2] = ((Integer)this.damageQueue.pop()).intValue();
            } else if(this.damagePopups[2][0] == -1) {
               this.damagePopups[2][0] = 0;
               this.damagePopups[2][1] = 0;
               this.damagePopups[2][2] = ((Integer)this.damageQueue.pop()).intValue();
            }
         }

         int count = this.damagePopups.length;

         for(int i = 0; i < count; ++i) {
            if(this.damagePopups[i][0] == 0) {
               int value;
               if((value = this.damagePopups[i][2]) == 0) {
                  ++this.damagePopups[i][1];
                  if(this.damagePopups[i][1] > 6) {
                     this.damagePopups[i][0] = -1;
                     this.damagePopups[i][1] = 0;
                     this.damagePopups[i][2] = 0;
                  }
               } else {
                  ++this.damagePopups[i][1];
                  if(this.damagePopups[i][1] > 6) {
                     this.damagePopups[i][0] = -1;
                     this.damagePopups[i][1] = 0;
                     this.damagePopups[i][2] = 0;
                  }
               }
            }
         }

      }
   }

   /**
    * Queues a popup value of size amount for an hp change, taking the sign from hp against lastHp.
    * Objects other than EntityManager.target skip the popup when they are kind 1 and not hostile
    * to the player, and any object skips it for a negative amount. Skipping still updates lastHp,
    * so the next change is measured from here.
    */
   public final void recordMove(int amount) {
      if(this != EntityManager.target) {
         if(this.kind == 1 && !ResourceLoader.isHostile(this, Player.getInstance()) || amount < 0) {
            this.lastHp = this.hp;
            return;
         }
      } else if(amount < 0) {
         this.lastHp = this.hp;
         return;
      }

      // Example: lastHp 130, hp 100 and amount 30 queue -30; unchanged hp queues 0, which
      // drawPathNumbers shows as a single fixed frame.
      if(this.hp - this.lastHp < 0) {
         this.damageQueue.push(new Integer(-amount));
         if(this.kind == 4) {
            ;
         }
      } else if(this.hp - this.lastHp > 0) {
         this.damageQueue.push(new Integer(amount));
      } else {
         this.damageQueue.push(new Integer(0));
      }

      this.lastHp = this.hp;
      // More than 12 pending values drops the backlog and every shown popup.
      if(this.damageQueue.size() > 12) {
         this.damageQueue.removeAllElements();
         int count = this.damagePopups.length;

         for(int i = 0; i < count; ++i) {
            this.damagePopups[i][0] = -1;
            this.damagePopups[i][1] = 0;
            this.damagePopups[i][2] = 0;
         }
      }

   }

   /**
    * Draws each shown popup, only while GameData.modeFlagFifth is set, starting 20 pixels above
    * the object and rising 2 pixels per tick of age.
    */
   public final void drawPathNumbers(Graphics graphics, int offX, int offY) {
      if(GameData.modeFlagFifth) {
         int count = this.damagePopups.length;

         for(int slot = 0; slot < count; ++slot) {
            if(this.damagePopups[slot][0] == 0) {
               int value;
               if((value = this.damagePopups[slot][2]) == 0) {
                  // Zero values show frame 0 of panelArray[1], 13 pixels left of x.
                  GameScreen2.panelArray[1].drawClippedFrame(graphics, this.x - TileMap.scrollX - 13 + offX, this.y - TileMap.scrollY - this.damagePopups[slot][1] * 2 - 20 + offY, 0, false);
               } else {
                  int overflow = 0;
                  if(value < 0) {
                     value = -value;
                  }

                  if(value > 9999) {
                     value -= 10000;
                     overflow = 1;
                  }

                  // One glyph per decimal digit plus the leading sign glyph.
                  int digitCount;
                  if(value > 999) {
                     digitCount = 5;
                  } else if(value > 99) {
                     digitCount = 4;
                  } else if(value > 9) {
                     digitCount = 3;
                  } else {
                     digitCount = 2;
                  }

                  // glyph 0 or 1 is the sign, digits start at glyph 2
                  int[] glyphs = new int[digitCount];
                  if(this.damagePopups[slot][2] > 0) {
                     glyphs[0] = 0;
                  } else {
                     glyphs[0] = 1;
                  }

                  // Fills glyphs from the right, one digit per step. Example: -250 gives value
                  // 250, four glyphs, and [1, 4, 7, 2].
                  for(int i = digitCount - 1; i > 0; --i) {
                     glyphs[i] = value % 10 + 2;
                     value /= 10;
                  }

                  TileSprite font = null;
                  // For objects that are not kind 4 and are either not the target, kind 2, or the
                  // player's linked object, only negative values get a font and positive ones
                  // leave it null; every other case uses activePanel.
                  if(this.kind != 4 && (this != EntityManager.target || this.kind == 2 || this == Player.getInstance().linked)) {
                     if(this.damagePopups[slot][2] < 0) {
                        font = GameScreen2.activePanel;
                     }
                  } else if(this.damagePopups[slot][2] <= 0) {
                     font = GameScreen2.activePanel;
                  } else {
                     font = GameScreen2.activePanel;
                  }

                  if(font != null) {
                     int glyphCount = glyphs.length;

                     for(int i = 0; i < glyphCount; ++i) {
                        // Centres the row on x: with 4 glyphs the first starts two frame widths
                        // left of x.
                        font.drawClippedFrame(graphics, this.x - font.frameWidth * (glyphCount >> 1) - TileMap.scrollX + font.frameWidth * i + offX,
                              this.y - TileMap.scrollY - this.damagePopups[slot][1] * 2 - 20 + offY, glyphs[i], false);
                     }
                  }
               }
            }
         }

      }
   }
}
