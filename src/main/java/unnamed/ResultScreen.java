/*
 * Shows a reward screen and grants its rewards. The stream gives a score, stored halved, and a
 * counted list of ColorTriple entries. show animates the score digit by digit and adds it as gold,
 * then draws and grants each entry one per line, and finally waits for key state -5.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.game.Sprite;

public final class ResultScreen
{
  private short score;
  private ColorTriple[] entries;

  public ResultScreen(DataInputStream in)
  {
    load(in);
  }

  private void load(DataInputStream in) {
    try {
      this.score = in.readShort();
      // The arithmetic shift halves the stored score, so 250 becomes 125.
      this.score >>= 1;
      this.entries = new ColorTriple[in.readByte()];

      for (int i = 0; i < this.entries.length; i++)
        this.entries[i] = new ColorTriple(this, in);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void show()
  {
    Sprite numberSprite = core.GameUtils.loadSprite("/images/title/white_number_m.png", 
      10, 1);
    Sprite rewardSprite = core.GameUtils.loadSprite("/images/title/award.png", 4, 1);
    char[] digits = String.valueOf(this.score).toCharArray();
    byte[] scoreDigits = new byte[digits.length];
    // scoreDigits holds the running value of each digit, starting at zero.
    int digitIndex = scoreDigits.length - 1;

    // Counts each digit up to its value, from the last digit to the first
    while (digitIndex >= 0) {
      // Each digit is drawn at 0 through its value, one step per frame, with the finished digits
      // to its right redrawn; 48 is the character code of '0'. For 125 the last digit takes 6
      // steps, then 3 and 2, so 11 steps with a 30 ms pause each.
      while (scoreDigits[digitIndex] <= digits[digitIndex] - 48) {
        drawFrames(rewardSprite, 15);

        for (int j = scoreDigits.length - 1; j > digitIndex; j--) {
          core.MenuPainter.drawNumber(numberSprite, 
            digits[j] - 48, 
            rewardSprite.getX() + j * numberSprite.getWidth(), 
            40 + rewardSprite.getHeight());
        }

        core.MenuPainter.drawNumber(numberSprite, scoreDigits[digitIndex], 
          rewardSprite.getX() + digitIndex * numberSprite.getWidth(), 
          40 + rewardSprite.getHeight());

        core.MainCanvas.instance.flushGraphics();
        core.GameUtils.sleepMillis(30);

        scoreDigits[digitIndex] = (byte)(scoreDigits[digitIndex] + 1);
      }

      digitIndex--;
    }

    int lineHeight = core.GameUtils.getFontHeight();

    // After the count, the full score is drawn at the last digit's x position and then added to
    // the party's gold once.
    drawFrames(rewardSprite, 15);
    core.MenuPainter.drawNumber(numberSprite, this.score, 
      rewardSprite.getX() + (scoreDigits.length - 1) * numberSprite.getWidth(), 
      40 + rewardSprite.getHeight());
    core.GameScreen.current.partyList.addGold(this.score);

    core.MainCanvas.instance.g.setColor(255, 255, 255);

    // Each entry is drawn lineHeight*i below the reward sprite, and the screen pauses 500 ms after
    // each flush.
    for (int i = 0; i < this.entries.length; i++) {
      ObjectDef item;
      // The first field selects a thing (0) or equipment (1) by the id in second, granted in
      // quantity third. Any other kind draws and grants nothing but still pauses.
      switch (this.entries[i].first) {
      case 0:
        item = core.MainCanvas.instance.gameData.loadThing(this.entries[i].second);
        core.MainCanvas.instance.g.drawString(item.name, 
          15, 
          rewardSprite.getY() + rewardSprite.getHeight() + lineHeight * 
          i, 
          0);
        core.GameScreen.current.partyList.addThing(this.entries[i].second, this.entries[i].third);
        break;
      case 1:
        ChanceObjectDef equipment = core.MainCanvas.instance.gameData.loadEquipment(this.entries[i].second);
        core.MainCanvas.instance.g.drawString(equipment.name, 
          15, 
          rewardSprite.getY() + rewardSprite.getHeight() + lineHeight * 
          i, 
          0);
        core.GameScreen.current.partyList.addEquipment(this.entries[i].second, this.entries[i].third);
        break;
      }

      core.MainCanvas.instance.flushGraphics();
      core.GameUtils.sleepMillis(500);
    }

    // Key results are cleared first; the loop then polls every 30 ms until getKeyStates returns
    // exactly -5.
    core.MainCanvas.instance.clearKeyResult();

    while (core.MainCanvas.instance.getKeyStates() != -5)
      core.GameUtils.sleepMillis(30);
  }

  /**
   * Redraws the game frame, then paints three sprite frames side by side at y 30 (frames 0, 1, 3)
   * and three at y 70 (frames 0, 1, 2), starting at x 15.
   */
  private static void drawFrames(Sprite outline, int x)
  {
    core.GameScreen.current.renderFrame();

    outline.setFrame(0);
    outline.setPosition(15, 30);
    outline.paint(core.MainCanvas.instance.g);

    outline.setFrame(1);
    outline.setPosition(15 + outline.getWidth(), 30);
    outline.paint(core.MainCanvas.instance.g);

    outline.setFrame(3);
    outline.setPosition(15 + (outline.getWidth() << 1), 30);
    outline.paint(core.MainCanvas.instance.g);

    outline.setFrame(0);
    outline.setPosition(15, 70);
    outline.paint(core.MainCanvas.instance.g);

    outline.setFrame(1);
    outline.setPosition(15 + outline.getWidth(), 70);
    outline.paint(core.MainCanvas.instance.g);

    outline.setFrame(2);
    outline.setPosition(15 + (outline.getWidth() << 1), 70);
    outline.paint(core.MainCanvas.instance.g);
  }
}
