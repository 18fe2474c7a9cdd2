/*
 * Shows an options menu and a shop menu on a MIDP canvas. Each runs as a blocking loop: it
 * redraws, reads one key state, acts on it and sleeps 30 ms, and only certain keys or choices end
 * it. The constructor used decides the item list and how row indices map to actions. A MainMenu or
 * BattleScreen owner gets saveGame at index 0; the bare canvas form has no save row. Music state
 * lives in the static musicOn and musicVolume, so all instances share it, and volumeControl passes
 * musicVolume to the player when one was available. Helper methods build text pages (help,
 * credits, a resource file, an intro) and hand them to MenuPainter.showScrollList with a
 * vertically centred top offset.
 */
package core;

import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MenuScreen
{
    /**
     * Counts consecutive volume-down presses; each press lowers musicVolume by this count, and a
     * volume-up press resets it to 0.
     */
    private int leftPressCount;
    /**
     * Static, so the setting is shared by all instances and outlives any one menu; runMainMenu
     * toggles it and starts or stops the music to match.
     */
    public static boolean musicOn = true;//音乐开关
    /**
     * Counts consecutive volume-up presses, mirroring leftPressCount; a volume-down press resets
     * it to 0.
     */
    private int rightPressCount;
    /**
     * Obtained in initVolume and stays null when the player was not ready then; in that case
     * volume keys change only musicVolume and the bar.
     */
    private VolumeControl volumeControl;
    /**
     * Each owner field is set only by its own constructor. runMainMenu checks mainMenu first, then
     * battleScreen, to pick the index layout and which saveGame to call. runShopMenu acts only
     * when battleScreen is set and mainMenu is not.
     */
    private MainMenu mainMenu;
    private BattleScreen battleScreen;
    /**
     * Kept within 0 to 100 by the clamps in runMainMenu; also sets the fill ratio of the volume
     * bar.
     */
    public static int musicVolume = 50;//音量大小
    /**
     * Canvas that supplies key states, clears pending keys and flushes each drawn frame.
     */
    private MainCanvas gglobby;
    /**
     * Graphics that every menu row is drawn on; it comes from the owner or from the caller.
     */
    private Graphics g;
    /**
     * Row labels. runMainMenu matches labels to decide which rows get a value column, and
     * runShopMenu replaces this array outright.
     */
    private String items[];

    /**
     * Takes canvas and graphics from the main menu and uses the list with the save row first, so
     * index 0 calls mainMenu.saveGame.
     */
    public MenuScreen(MainMenu menu)
    {
        leftPressCount = 0;
        rightPressCount = 0;
        items = new String[] {
            "\u50A8\u5B58\u8FDB\u5EA6", "\u97F3\u4E50\u5F00\u5173", "\u97F3\u4E50\u97F3\u91CF", "\u64CD\u4F5C\u8BF4\u660E", "\u5236\u4F5C\u4EBA\u5458", "\u7248\u672C\u8BF4\u660E", "\u753B\u9762\u5C3A\u5BF8", "\u56DE\u4E3B\u9009\u5355"
        };
        mainMenu = menu;
        gglobby = menu.canvas;
        g = menu.graphics;
        initVolume();
    }

    /**
     * Same layout as the MainMenu form, but saving and drawing go through the battle screen.
     */
    public MenuScreen(BattleScreen battle)
    {
        leftPressCount = 0;
        rightPressCount = 0;
        items = new String[] {
            "\u50A8\u5B58\u8FDB\u5EA6", "\u97F3\u4E50\u5F00\u5173", "\u97F3\u4E50\u97F3\u91CF", "\u64CD\u4F5C\u8BF4\u660E", "\u5236\u4F5C\u4EBA\u5458", "\u7248\u672C\u8BF4\u660E", "\u753B\u9762\u5C3A\u5BF8", "\u56DE\u4E3B\u9009\u5355"
        };
        battleScreen = battle;
        gglobby = battle.canvas;
        g = battle.graphics;
        initVolume();
    }

    /**
     * No owner is stored, so mainMenu and battleScreen both stay null. The list drops the save row
     * and adds a row at index 6 that runMainMenu answers with the wrapped intro text.
     */
    public MenuScreen(MainCanvas maincanvas, Graphics graphics)
    {
        leftPressCount = 0;
        rightPressCount = 0;
        items = new String[] {
            "\u97F3\u4E50\u5F00\u5173", "\u97F3\u4E50\u97F3\u91CF", "\u64CD\u4F5C\u8BF4\u660E", "\u5236\u4F5C\u4EBA\u5458", "\u7248\u672C\u8BF4\u660E", "\u753B\u9762\u5C3A\u5BF8", "\u6E38\u620F\u4ECB\u7ECD", "\u56DE\u4E3B\u9009\u5355"
        };
        gglobby = maincanvas;
        g = graphics;
        initVolume();
    }

    /**
     * Called last in every constructor, so each new menu pushes the shared musicVolume to the
     * player. Any exception is printed and swallowed, so an audio failure does not stop
     * construction.
     */
    private void initVolume()
    {
        try
        {
            // getControl is only allowed once the player is REALIZED (200), PREFETCHED (300) or
            // STARTED (400). In any other state, or if musicPlayer is null, volumeControl stays
            // null. musicVolume is the game's own setting: the player follows it, and it is not
            // read back (a player may report a fixed level).
            if(GameUtils.musicPlayer.getState() == Player.REALIZED || GameUtils.musicPlayer.getState() == Player.PREFETCHED || GameUtils.musicPlayer.getState() == Player.STARTED)
            {
                volumeControl = (VolumeControl)GameUtils.musicPlayer.getControl("VolumeControl");
                volumeControl.setLevel(musicVolume);
            }
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Blocks until the user leaves. It returns 0 from the -7 key, or 7 after MenuPainter.confirm
     * accepts on the last row; every other key is handled in place and the loop repaints. selected
     * starts at 0 on each call, so the highlight always opens on the first row.
     */
    final int runMainMenu()
    {
        int selected = 0;
        // The first frame goes through MainCanvas.instance.g; inside the loop the frame is redrawn
        // on every pass before the rows.
        MenuPainter.drawFrame(MainCanvas.instance.g, MenuPainter.menuBox, 0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        gglobby.clearKeyResult();
        do
        {
            int fontHeight = GameUtils.getFontHeight();
            MenuPainter.drawFrame(MenuPainter.menuBox, 0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
            for(int k = 0; k < items.length; k++)//显示 主菜单 窗口和文字
            {
                // Rows start 10 px down and are one font height apart; with a 16 px font, row 3
                // sits at y = 58.
                int rowY = 10 + k * fontHeight;
                // The selected row is a black bar spanning the canvas less 4 px on each side, with
                // white text on it.
                if(selected == k)
                {	//菜单选定
                    g.setColor(0x000000);
                    g.fillRect(4, 0 + rowY, MainCanvas.canvasWidth-8, fontHeight);
                    g.setColor(0xffffff);
                    g.drawString(items[k], 10, 0 + rowY, 0);
                } else
                {
                    g.setColor(68, 52, 50);
                    g.drawString(items[k], 10, 0 + rowY, 0);
                }
                // Extras are matched by label rather than index, so they follow their label in
                // either list. This one shows musicOn as ON or OFF at x = 110.
                if(items[k].equals("\u97F3\u4E50\u5F00\u5173"))
                {
                    g.setColor(255, 0, 0);
                    if(musicOn)
                        g.drawString("ON", 110, rowY, 0);
                    else
                        g.drawString("OFF", 110, rowY, 0);
                }
                // Draws a 50 px track and fills 50*musicVolume/100 of it: volume 50 gives 25 px,
                // and 33 gives 16 px after integer division.
                if(items[k].equals("\u97F3\u4E50\u97F3\u91CF"))
                {
                    g.setColor(0x560f0f);
                    g.fillRect(100, rowY+5, 50, 7);
                    g.setColor(0xe8ca6e);
                    g.fillRect(100, rowY+5, 50*musicVolume/100, 7);

                }
                // Shows one of three texts for MainCanvas.shakeStep 0 to 2; any other value leaves
                // the value column blank.
                if(items[k].equals("\u753B\u9762\u5C3A\u5BF8"))
                {
                	 g.setColor(255, 0, 0);
                	 switch(MainCanvas.shakeStep)
                	 {
                		 case 0:
                			 g.drawString("全画面", 110, rowY, 0);
                			 break;
                		 case 1:
                			 g.drawString("中画面", 110, rowY, 0);
                			 break;
                		 case 2:
                			 g.drawString("小画面", 110, rowY, 0);
                			 break;
                	 }
                }
            }

            MenuPainter.drawSoftKeys();
            gglobby.flushGraphics();

            // One key state is handled per pass, and the next read comes only after the redraw and
            // the sleep below.
            switch(gglobby.getKeyStates())
            {
            default:
                break;

            // Returns 0 whichever row is highlighted.
            case -7:
                selected = 0;
                System.gc();
                return selected;

            case -6:
            case -5:
                // Index meanings depend on the constructor. With mainMenu or battleScreen set, 0 saves and 2
                // (volume) does nothing on select. Without them every index is one lower and there
                // is no save.
                if(mainMenu!=null)
                {
                	if(selected == 0)
                    {
                        mainMenu.saveGame();
                    }
                	else
                    if(selected == 1)
                    {
                        musicOn = !musicOn;//音乐开关
                        if(musicOn)
                             GameUtils.playLooped(-1);//循环播放
                        else
                             GameUtils.stopMusic();//停止播放音乐
                    }
                    else if(selected == 3)
                    {
                        showHelp();
                    }
                    else if(selected == 4)
                    {
                        showMakerFile();//制作人员
                    }
                    else if(selected == 5)
                    {
                        showCredits();//版本说明
                    }
                    else if(selected == 6)
                    {
                    	MainCanvas.getShift();//画面尺寸
                    }
                    else if(selected == 7)
                    {
                        // Only an accepted prompt returns; a refusal keeps the menu open on the
                        // same row.
                        if(MenuPainter.confirm("是否回到开头?"))
                        {
                            System.gc();
                            return selected;
                        }
                    }
                }
                else if(battleScreen!=null)//战斗界面
                {
                    // Same index table as the mainMenu branch, with saving routed to battleScreen
                    // instead.
                    if(selected == 0)
                    {
                        battleScreen.saveGame();
                    }
                    else if(selected == 1)
                    {
                        musicOn = !musicOn;//音乐开关
                        if(musicOn)
                             GameUtils.playLooped(-1);//循环播放
                        else
                             GameUtils.stopMusic();//停止播放音乐
                    }
                    else if(selected == 3)
                    {
                        showHelp();
                    }
                    else if(selected == 4)
                    {
                        showMakerFile();//制作人员
                    }
                    else if(selected == 5)
                    {
                        showCredits();//版本说明
                    }
                    else if(selected == 6)
                    {
                    	MainCanvas.getShift();//画面尺寸
                    }
                    else if(selected == 7)
                    {
                        if(MenuPainter.confirm("是否回到开头?"))
                        {
                            System.gc();
                            return selected;
                        }
                    }
                }
                else if(selected == 0)
                {
                    musicOn = !musicOn;//音乐开关
                    if(musicOn)
                         GameUtils.playLooped(-1);//循环播放
                    else
                         GameUtils.stopMusic();//停止播放音乐
                }
                else if(selected == 2)
                {
                    showHelp();
                }
                else if(selected == 3)
                {
                    showMakerFile();//制作人员
                }
                else if(selected == 4)
                {
                    showCredits();//版本说明
                }
                else if(selected == 5)
                {
                	MainCanvas.getShift();//画面尺寸
                }
                else if(selected == 6)
                {
                	// The '\n\n' between paragraphs makes splitLines produce empty lines, which
                	// show as spacing in the scroll list.
                	String intro=
                        "角色扮演大作苍神录的外传故事，以全新的战略模拟玩法呈现。\n\n"+
                        "丰富多样的登场角色，精致美丽的场景，炫丽生动的动画特效，" +
                        "战斗过程紧张刺激，深入浅出的游戏系统让人越玩越有趣。\n\n" +
                        "剧情紧凑、引人入胜充分享受与PC同等级的游戏乐趣！";
        			Font font = g.getFont();
        			int maxWidth = MainCanvas.canvasWidth-10;
        			String[]lines;
        			if(font == null) {
        				lines = null;
        			} else {
        				// break a line wherever the next character would pass maxWidth
        				StringBuffer sb = new StringBuffer(intro);
        				// n indexes the unmodified text, while sb grows by one character per
        				// inserted break, so each insertion point is shifted by inserted. After
        				// two breaks, character 40 of the text sits at 42 in sb.
        				char[] chars = intro.toCharArray();
        				int lineWidth = 0;
        				int inserted = 0;
        				for(int n = 0; n < chars.length; ++n) {
        					if(chars[n] == '\n') {
        						// A newline already in the text starts a new line, so width
        						// counting restarts from 0.
        						lineWidth = 0;
        					} else if((lineWidth += font.charWidth(chars[n])) > maxWidth) {
        						sb.insert(n + inserted, '\n');
        						inserted++;
        						// The character that overflowed starts the new line, so its width
        						// opens the new count. With maxWidth 230 and 12-px glyphs, a break
        						// falls before the 20th character of a run.
        						lineWidth = font.charWidth(chars[n]);
        					}
        				}
        				// The trailing newline closes the last wrapped line, so splitLines takes
        				// it inside its loop like every other line.
        				sb.append('\n');
        				lines = splitLines(sb.toString(), '\n');
        			}
        			Vector introLines = new Vector();
        			// A heading and a blank line come before the wrapped lines in the scroll list.
        			introLines.addElement("【游戏简介】");
        			introLines.addElement(" ");
        			// lines holds the wrapped lines and is null when the graphics has no font.
        			for(int n = 0; n < lines.length; ++n) {
        				introLines.addElement(lines[n]);
        			}
        			// The top offset centres the whole list, heading included, when it fits on the
        			// canvas.
        			MenuPainter.showScrollList(introLines, centerOffset(introLines.size()), MainCanvas.canvasHeight,true, 0);
                }
                else if(selected == 7)
                {
                    if(MenuPainter.confirm("是否回到开头?"))
                    {
                        System.gc();
                        return selected;
                    }
                }
                break;

            case -4:
                // The volume row is index 2 when a save item comes first (built from MainMenu or
                // BattleScreen) and index 1 in the list built from a canvas. This test must follow
                // the order of items.
                if(mainMenu != null ? selected == 2 : battleScreen != null ? selected == 2 : selected == 1)
                {
                	// Each press in the same direction adds a larger step: from 50, four presses
                	// give 51, 53, 56, 60. The count is reset only by a press the other way, so
                	// leaving the row and coming back continues the same step.
                	leftPressCount = 0;
                    rightPressCount ++;
                    musicVolume += rightPressCount;
                    // Clamped before it reaches the player; rightPressCount itself keeps growing.
                    if(musicVolume > 100)
                        musicVolume = 100;
                    if(volumeControl != null)
                        volumeControl.setLevel(musicVolume);
                }
                break;

            // Mirror of the volume-up step: from 50, four presses give 49, 47, 44, 40, and the
            // result is clamped at 0.
            case -3:
                if(mainMenu != null ? selected == 2 : battleScreen != null ? selected == 2 : selected == 1)
                {
                    rightPressCount = 0;
                    leftPressCount ++;
                    musicVolume -= leftPressCount;
                    if(musicVolume < 0)
                        musicVolume = 0;
                    if(volumeControl != null)
                        volumeControl.setLevel(musicVolume);
                }
                break;

            case -1:
                // Selection wraps at both ends of items.
                if(--selected < 0)
                    selected = items.length - 1;
                break;

            case -2:
                selected++;
                if(selected >= items.length)
                    selected = 0;
                break;
            }
            // The 30 ms sleep caps the loop at about 33 passes per second, less the drawing time.
            GameUtils.sleepMillis(30);
        } while(true);
    }


    /**
     * Builds a fixed list of lines and shows it in a scroll list starting at the centred offset.
     */
    private static void showCredits()
    {
    	Vector lines = new Vector();
    	lines.addElement("制作：示例工作室");
    	lines.addElement("发行：示例发行商");
    	lines.addElement("客服电话：");
    	lines.addElement("000-00000000");
    	lines.addElement("客服邮箱：");
    	lines.addElement("service@publisher.example");
    	MenuPainter.showScrollList(lines, centerOffset(lines.size()), MainCanvas.canvasHeight,true, 0);
    }

    /**
     * Reads the lines of maker.txt from the title resources. When reading fails, readTextLines has
     * already shown a message and nothing more is shown.
     */
    private void showMakerFile()
   {
	   Vector lines = readTextLines("maker.txt");
	   if(lines != null){
		   MenuPainter.showScrollList(lines, centerOffset(lines.size()), MainCanvas.canvasHeight,true, 0);
	   }
   }
    
    /**
     * Decodes the resource as UTF-8 one char at a time, splitting on '\n' and dropping '\r', so
     * CRLF and LF files give the same lines. A line is stored only when its '\n' is read, so a
     * file needs a newline after its last line. Any exception shows a message naming the file and
     * returns null.
     */
    public static Vector readTextLines(String fileName)
    {
        try{
        	// The resource path is /images/title/ plus the name, resolved through the canvas
        	// class.
        	InputStreamReader reader = new InputStreamReader(MainCanvas.instance.getClass().getResourceAsStream("/images/title/" + fileName), "UTF-8");   
            StringBuffer sb = new StringBuffer();   
   
            Vector lines = new Vector();
           
            int code = 0;
            while((code = reader.read()) != -1){        
            	char ch = (char)code;
            	if(ch == '\n'){
            		lines.addElement(sb.toString());
            		// The buffer is emptied and reused for the next line.
            		sb.delete(0, sb.length());
            		continue;
            	} else if(ch == '\r'){
            		continue;
            	}
            	sb.append(ch);
            }
   
            reader.close();//关闭输入流   
         
        	return lines;
        }catch(Exception ex){
        	MenuPainter.showMessage(fileName+" no find");
        }
   
        return null;
    }
   
    /**
     * Fixed text for the controls page, shown like the other pages with a centred top.
     */
    private static void showHelp()
    {
    	Vector lines = new Vector();
    	lines.addElement("【基本操作】");
    	lines.addElement("↑／２号键：向上(↗)");
    	lines.addElement("←／４号键：向左(↖)");
    	lines.addElement("→／６号键：向右(↘)");
    	lines.addElement("↓／８号键：向下(↙)");
    	lines.addElement("中／５号键：决定");
    	lines.addElement("右功能键／＊键：取消");
    	lines.addElement("左功能键：选单");
    	lines.addElement(" ");
    	lines.addElement("【其它操作】");
    	lines.addElement("对任一角色按３号键：");
    	lines.addElement("察看能力画面");
    	lines.addElement("战斗中按＃键：记录");
    	MenuPainter.showScrollList(lines,centerOffset( lines.size()), MainCanvas.canvasHeight,true, 0);
    }
    
    /**
     * Centres a block of lines using the default font's height, not the font of g. With a 320 px
     * canvas, 13 lines and a 16 px font, the top is (320 - 208) / 2 = 56; a block taller than the
     * canvas starts at 0.
     */
    private static int centerOffset(int lines){
		int fontHeight = Font.getDefaultFont().getHeight();
		int height = lines * fontHeight;
		int top = (MainCanvas.canvasHeight - height) / 2;
		if(top < 0){
			top = 0;
		}
		return top;
    }
    
    /**
     * Splits on the newline character, and each newline closes one entry, so a\n\nb\n gives a, an
     * empty string and b. Text after the last newline becomes a final entry. Returns null for null
     * or empty text.
     */
    private static String[] splitLines(String text, char sub){
    	if(text==null || "".equals(text))
    		return null;
    	Vector parts = new Vector();
    	int len = text.length();
    	int start = 0;
    	final int NL = 10;
    	while(start < len){
    		int end = text.indexOf(NL, start);
    		if(end != -1){
    			if(end==start){
    				parts.addElement("");
    			} else {
    				parts.addElement(text.substring(start, end));
    			}
    			start = end + 1;
    		} else {
    			break;
    		}
    	}
    	if(start < len){
    		parts.addElement(text.substring(start));
    	}
    	String[] array = new String[parts.size()];
    	parts.copyInto(array);
    	return array;
    }
    
    /**
     * Replaces items with GameMIDlet.buildMenuItems, so the options list is gone for later
     * runMainMenu calls on this instance. Draws MainCanvas.instance.image behind the rows on each
     * pass. Returns 1 on -7, or the selected index when the row labelled 返回游戏 is chosen.
     */
    final int runShopMenu(GameScreen gameScreen)//商铺菜单
    {
    	items = GameMIDlet.buildMenuItems();
        int selected = 0;
        MenuPainter.drawFrame(MainCanvas.instance.gg, MenuPainter.menuBox, 0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        gglobby.clearKeyResult();
        int fontHeight;
        do
        {
            fontHeight = GameUtils.getFontHeight();
            int k;
            g.drawImage(MainCanvas.instance.image, 0, 0, 0);
            for(k = 0; k < items.length; k++)//显示 主菜单 窗口和文字
            {
                // Rows start at y = 15 here, 5 px lower than in runMainMenu.
                int rowY = 15 + k * fontHeight;
                if(selected == k)
                {	//菜单选定
                    g.setColor(0x000000);
                    g.fillRect(4, 0 + rowY, MainCanvas.canvasWidth-8, fontHeight);
                    g.setColor(0xffffff);
                    g.drawString(items[k], 10, rowY, 0);
         
                } else
                {
                    g.setColor(68, 52, 50);
                    g.drawString(items[k], 10, rowY, 0);
                }
            }
            MenuPainter.drawSoftKeys();
            gglobby.flushGraphics();
            switch(gglobby.getKeyStates())
            {
            case -7:
                return 1;
            case -6:
            case -5:
            {
            	// Actions are chosen by label text, so they work wherever buildMenuItems places
            	// each label.
            	String label = items[selected];
            	GameScreen bs = gameScreen;
            	boolean exit=false;
            	// Every choice is ignored unless the instance was built from a BattleScreen,
            	// because only then is mainMenu null and battleScreen set.
            	if(mainMenu!=null || battleScreen==null) break;
            	if(label.equals("修改器")){
        			// Each paid action runs its effect only when showPurchaseDialog returns true.
        			boolean ok = GameMIDlet.showPurchaseDialog(gglobby,6);
        			if(ok){
        				MenuPainter.showMessage("恭喜你现在可无限使用所有增值服务了！");
        				GameMIDlet.initialized = true;
        			}
            	} else if(label.equals("换取金币")){
            		// Coins go through addCoins, which shows its own purchase dialog.
            		addCoins(2000, bs.context);
            	} else if(label.equals("双倍经验")){
        			boolean ok = GameMIDlet.showPurchaseDialog(gglobby,4);
        			if(ok){
        				MenuPainter.showMessage("恭喜你已获得双倍经验！");
        			}
        		}	else if(label.equals("全体升级")){
        			boolean ok = GameMIDlet.showPurchaseDialog(gglobby,5);
        			if(ok){
        				// Only units with team -1 are levelled; the enemy-HP branch below acts on
        				// team != -1 instead.
        				for(int idx=0; idx < bs.unitViews.size(); ++idx){
        					BattleUnit member = (BattleUnit)bs.unitViews.elementAt(idx);
        					if(member.team == -1)
        						member.unit.levelUp(false);
        				}
        				MenuPainter.showMessage("恭喜你全部队员均升级了！注意：等级上限为70级！");
            			MenuPainter.showMessage("请注意保存进度以免造成损失。");
        			}
        		} else if(label.equals("全体恢复")){
        			boolean ok = GameMIDlet.showPurchaseDialog(gglobby,3);
        			if(ok){
        				for(int idx=0; idx < bs.unitViews.size(); ++idx){
        					BattleUnit member = (BattleUnit)bs.unitViews.elementAt(idx);
        					if(member.team == -1){
        						// HP and MP are set to each unit's own maximums.
        						member.unit.setHp(member.unit.getMaxHp());
        						member.unit.setMp(member.unit.getMaxMp());
        					}
        				}
        				MenuPainter.showMessage("已经恢复了全体队员的体力与魔法！");
        				MenuPainter.showMessage("请注意保存进度以免造成损失。");
        			}
        		} else if(label.equals("敌HP为1")){
        			boolean ok = GameMIDlet.showPurchaseDialog(gglobby,3);
        			if(ok){
        				for(int idx=0; idx < bs.unitViews.size(); ++idx){
        					BattleUnit member = (BattleUnit)bs.unitViews.elementAt(idx);
        					if(member.team != -1){
        						member.unit.setHp(1);
        					}
        				}
        				MenuPainter.showMessage("全体敌人进入虚弱状态(生命降至1)！");
        				MenuPainter.showMessage("请注意保存进度以免造成损失。");
        			}
        		}
            		else if(label.equals("返回游戏")){
            			 exit=true; 
            			}
            	// Only the return label exits; after any other choice the menu stays open on the
            	// same row.
            	if(exit) return selected;
                break;
            }
            case -2:
                selected++;
                if(selected >= items.length)
                    selected = 0;
                break;

            case -1:
                if(--selected < 0)
                    selected = items.length - 1;
                break;

            default:
                break;
            }
            GameUtils.sleepMillis(30);
        } while(true);
    }
    
    /**
     * Shows the purchase dialog on the given Displayable. On success it adds 2000 gold to
     * GameScreen.current's party list and shows two messages.
     */
    public static void addCoins(int addMount, Displayable can) {
    	boolean ok = GameMIDlet.showPurchaseDialog(can,2);
		if(ok){
			GameScreen.current.partyList.addGold(2000);
			MenuPainter.showMessage("恭喜你获得了"+2000+"两金币！注意：金钱上限为50000！");
			MenuPainter.showMessage("请注意保存进度以免造成损失。");
		}
    }
    
}
