/*
 * Marks and tests skill target areas on the current battlefield using square boolean grids read
 * from a stream. computeOffset centers a grid on a tile and returns its top-left corner in one
 * shared static array. A grid cell counts only when its tile exists and its height differs from
 * the source tile by no more than an allowed amount. markArea writes hits into layer 0 of the
 * battlefield's tileState, markDirectional writes into layer 1, and isInRange only reports whether
 * one tile passes the same test.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class AreaShape
{
  /**
   * When false, markDirectional marks only the altMask area and skips the facing-side cells of
   * mask.
   */
  private boolean centered;
  /**
   * Square grid indexed [row][column], where row adds to y and column adds to x from the corner
   * computeOffset returns.
   */
  private boolean[][] mask;
  private boolean[][] altMask;
  /**
   * Every computeOffset call overwrites this one array, so a caller must finish reading one offset
   * before computing the next.
   */
  private static int[] offsetBuffer = new int[2];

  public AreaShape(DataInputStream in)
  {
    load(in);
  }

  private void load(DataInputStream in) {
    try {
      // A leading byte is read and discarded so the fields below line up with the stream layout.
      in.readByte();
      this.centered = in.readBoolean();

      // Each grid is prefixed by its side length and followed by side*side booleans, row by row.
      byte dim = in.readByte();
      this.mask = new boolean[dim][dim];

      for (int i = 0; i < this.mask.length; i++) {
        for (int j = 0; j < this.mask[0].length; j++) {
          this.mask[i][j] = in.readBoolean();
        }
      }

      dim = in.readByte();
      this.altMask = new boolean[dim][dim];

      for (int i = 0; i < this.altMask.length; i++) {
        for (int j = 0; j < this.altMask[0].length; j++) {
          this.altMask[i][j] = in.readBoolean();
        }
      }
    } catch (IOException e) {
      // On a read failure the trace is printed and the fields keep whatever was read before it.
      e.printStackTrace();
    }
  }

  private static int[] computeOffset(int dim, int x, int y) {
    // Integer halving puts the source at index dim/2. With dim 5 around (10,4) the corner is
    // (8,2). With dim 4 the corner is also (8,2), so the source sits one cell right of and below
    // the middle.
    int halfSize = dim / 2;
    offsetBuffer[0] = (x - halfSize);
    offsetBuffer[1] = (y - halfSize);
    return offsetBuffer;
  }

  public final void markArea(core.BattleUnit unit, Skill skill) {
    int[] offset = computeOffset(this.mask.length, unit.tileX, 
      unit.tileY);
    // The value from getMatchupBonus is the largest absolute height difference a marked tile may
    // have from the unit's tile.
    int heightRange = unit.getMatchupBonus(unit, skill);

    for (int i = 0; i < this.mask.length; i++) {
      for (int j = 0; j < this.mask[0].length; j++) {
        // hasTileAt is checked before heightDiff and tileState are touched, so grid cells that
        // fall off the map are skipped.
        if (this.mask[i][j] && core.GameScreen.current.battlefield.hasTileAt(offset[0] + j, offset[1] + i)) {
          if (Math.abs(core.GameScreen.current.battlefield.heightDiff(unit.tileX, unit.tileY, offset[0] + j, 
            offset[1] + i)) <= heightRange) {
            core.GameScreen.current.battlefield.tileState[(offset[1] + i)][(offset[0] + j)][0] = 1;
          }
        }
      }
    }
  }

  /**
   * True only when the target is a set mask cell on the map and within skillRange by the given
   * map. The break leaves the inner loop only, but the flag stays true.
   */
  public final boolean isInRange(int srcX, int srcY, int targetX, int targetY, core.MapScene map, int skillRange)
  {
    int[] offset = computeOffset(this.mask.length, srcX, srcY);
    boolean inRange = false;

    for (int i = 0; i < this.mask.length; i++) {
      for (int j = 0; j < this.mask[0].length; j++) {
        if (this.mask[i][j] && offset[0] + j == targetX && offset[1] + i == targetY && core.GameScreen.current.battlefield.hasTileAt(offset[0] + j, offset[1] + i)) {
          // Tile existence is checked on the current battlefield, but height is measured on the
          // map passed in.
          if (Math.abs(map.heightDiff(srcX, srcY, offset[0] + j, 
            offset[1] + i)) <= skillRange) {
            inRange = true;
            break;
          }

        }

      }

    }

    return inRange;
  }

  public final void markDirectional(core.BattleUnit unit, Skill skill, int origX, int origY) {
    // First pass: altMask is centered on the chosen origin, and height is compared against the
    // origin rather than the unit.
    int[] offset = computeOffset(this.altMask.length, origX, origY);
    int heightRange = unit.getMatchupBonus(unit, skill);

    for (int i = 0; i < this.altMask.length; i++) {
      for (int j = 0; j < this.altMask[0].length; j++) {
        if (this.altMask[i][j] && core.GameScreen.current.battlefield.hasTileAt(offset[0] + j, offset[1] + i)) {
          if (Math.abs(core.GameScreen.current.battlefield.heightDiff(origX, origY, offset[0] + j, 
            offset[1] + i)) <= heightRange) {
            core.GameScreen.current.battlefield.tileState[(offset[1] + i)][(offset[0] + j)][1] = 1;
          }
        }
      }
    }

    // The second pass recenters mask on the unit. computeOffset overwrites the shared buffer that
    // offset points to, and offset is not read after this.
    byte direction = unit.directionTo(origX, origY);
    int[] cellOffset = computeOffset(this.mask.length, 
      unit.tileX, unit.tileY);

    // Marks only the cells of the mask lying on the side the unit faces
    if (this.centered)
    {
      int row;
      int col;
      // Direction 0 keeps cells right of the unit, 1 left, 2 above (smaller y) and 3 below; any
      // other value marks nothing. Example: dim 5 and a unit at (10,4) give cellOffset (8,2), so
      // direction 0 keeps columns 3 and 4, which are tiles x=11 and x=12.
      switch (direction) {
      case 0:
        for (row = 0; row < this.mask.length; row++) {
          for (col = 0; col < this.mask[0].length; col++) {
            if (this.mask[row][col] && 
              col + cellOffset[0] > unit.tileX && core.GameScreen.current.battlefield.hasTileAt(cellOffset[0] + 
              col, cellOffset[1] + row)) {
              if (Math.abs(core.GameScreen.current.battlefield.heightDiff(unit.tileX, unit.tileY, 
                cellOffset[0] + col, cellOffset[1] + row)) <= heightRange) {
                core.GameScreen.current.battlefield.tileState[(cellOffset[1] + row)][(cellOffset[0] + col)][1] = 1;
              }
            }
          }
        }

        break;
      case 1:
        for (row = 0; row < this.mask.length; row++) {
          for (col = 0; col < this.mask[0].length; col++) {
            if (this.mask[row][col] && col + cellOffset[0] < 
              unit.tileX && core.GameScreen.current.battlefield.hasTileAt(cellOffset[0] + col, cellOffset[1] + row)) {
              if (Math.abs(core.GameScreen.current.battlefield.heightDiff(unit.tileX, unit.tileY, 
                cellOffset[0] + col, cellOffset[1] + row)) <= heightRange) {
                core.GameScreen.current.battlefield.tileState[(cellOffset[1] + row)][(cellOffset[0] + col)][1] = 1;
              }
            }
          }
        }

        break;
      case 2:
        for (row = 0; row < this.mask.length; row++) {
          for (col = 0; col < this.mask[0].length; col++) {
            if (this.mask[row][col] && row + cellOffset[1] < 
              unit.tileY && core.GameScreen.current.battlefield.hasTileAt(cellOffset[0] + col, cellOffset[1] + row)) {
              if (Math.abs(core.GameScreen.current.battlefield.heightDiff(unit.tileX, unit.tileY, 
                cellOffset[0] + col, cellOffset[1] + row)) <= heightRange) {
                core.GameScreen.current.battlefield.tileState[(cellOffset[1] + row)][(cellOffset[0] + col)][1] = 1;
              }
            }
          }
        }

        break;
      case 3:
        for (row = 0; row < this.mask.length; row++) {
          for (col = 0; col < this.mask[0].length; col++) {
            if (this.mask[row][col] && row + cellOffset[1] > 
              unit.tileY && core.GameScreen.current.battlefield.hasTileAt(cellOffset[0] + col, cellOffset[1] + row)) {
              if (Math.abs(core.GameScreen.current.battlefield.heightDiff(unit.tileX, unit.tileY, 
                cellOffset[0] + col, cellOffset[1] + row)) <= heightRange)
                core.GameScreen.current.battlefield.tileState[(cellOffset[1] + row)][(cellOffset[0] + col)][1] = 1;
            }
          }
        }
      }
    }
  }
}
