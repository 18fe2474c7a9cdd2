/*
 * Runs the MIDlet lifecycle and gates paid upgrades. The first startApp launches a
 * unnamed.Resources instance, and later calls reach startGame. On its first run, startGame stores
 * instance and the Display and creates MainCanvas; after that it only re-shows the canvas. The
 * static helpers look up prices, check or buy unlocks through unnamed.PurchaseDialog and build the
 * upgrade menu. Owning item 6 unlocks every other item, and the static initialized flag latches
 * once that is seen.
 */
package core;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    /**
     * Set only by startGame. showDialog and showPurchaseDialog read it, so startGame must have run
     * first.
     */
    public static GameMIDlet instance;
    private Display display;

    public int state;

    public static boolean initialized = false;

    protected void startApp() {
        // startCount makes only the first start launch Resources; every later start goes straight
        // to startGame.
        if( startCount == 0 ) {        
            unnamed.Resources r = new unnamed.Resources( this );
            r.start();
            startCount++;
        } else {
            startGame();
        }
    }

    protected void pauseApp() {
        MainCanvas.instance.hideNotify();
    }


    protected void destroyApp( boolean unconditional ) {
    }

    public final void shutdown() {
        destroyApp( true );
        notifyDestroyed();
    }

    /**
     * Stores id in unnamed.Resources.selectedId before showing the Resources screen with the
     * canvas size. Afterwards it drops Resources.current and requests garbage collection.
     */
    public static void showDialog( Displayable prior, int id ) {
        int width = MainCanvas.canvasWidth;
        short height = MainCanvas.canvasHeight;
        String name = ( ( MIDlet ) instance ).getAppProperty( "MIDlet-Name" );
        String version = "10";
        unnamed.Resources.selectedId = ( byte ) id;
        unnamed.Resources.show( instance, prior, "0106", name, version, width, height, -6, -7 );
        unnamed.Resources.current = null;
        System.gc();
    }

    /**
     * Item 6 costs 800, item 3 costs 100, item 8 costs 400, and every other id costs 200.
     */
    private static final int getPriceFor( int itemId ) {
        int price;
        int i = 0;
        switch( itemId ) {
            case 6:
                price = 800;
                break;
            case 3:
                price = 100;
                break;
            case 8:
                price = 400;
                break;
            default:
                price = 200;
                break;
        }

        return price;
    }

    /**
     * Check if the specified upgrade is unlocked.
     * @param itemId is the upgrade to be tested.
     * @return <code>true</code> if the upgrade was unlocked, <code>false</code> otherwise.
     */
    public static boolean isUnlocked( int itemId ) {
        // Until initialized latches, each call first checks item 6 at its own price; if that is
        // not owned, it returns whether itemId itself is owned. Once item 6 is found, initialized
        // becomes true and every later call returns true without asking PurchaseDialog.
        if( !initialized &&
                !unnamed.PurchaseDialog.isPurchased( "" + itemId, getPriceFor( 6 ) ) ) {
            return unnamed.PurchaseDialog.isPurchased( "" + itemId, getPriceFor( itemId ) );
        }
        initialized = true;
        return true;
    }
    
    /**
     * Asks the user to buy (enable) the specified upgrade.
     * @param prior is what <code>Displayable</code> to return to after the operation completes.
     * @param itemId is the upgrade to enable.
     * @return <code>true</code> if the user bought the upgrade, <code>false</code> otherwise.
     */
    public static boolean showPurchaseDialog( Displayable prior, int itemId ) {
        // Owning item 6 makes every other item free, so no dialog appears; item 6 itself still
        // goes through the dialog.
        if( isUnlocked( 6 ) && itemId != 6 ) {
            return true;
        }
        int price = getPriceFor( itemId );
        boolean bought;
        int id = itemId;
        String title;
        switch( id ) {
            case 5:// all upgrade
                title = "所有队员等级提升1级。注意：等级上限为70级！";
                break;
            case 7:// clear enemy
                title = "当前战斗,所有敌人生命降为1。";
                break;
            case 3:// heal all
                title = "可恢复所有人物的生命和法力。";
                break;
            case 2:// extra money
                title = "可兑换2000两金币。注意：金钱上限为50000！";
                break;
            case 8:// extra main level
                title = "更加紧张刺激的剧情随后展开，立即打开所有主线关卡。";
                break;
            case 1:// save all
                title = "可永久开启作战存档。";
                break;
            case 4:// double exp
                title = "可永久开启双倍经验。";
                break;
            case 6: // 修改器 
                title = "可终身免费无限次使用所有增值服务，游戏过程中无需再支付任何费用即可轻松通关。";
                break;
            default:
                title = "";
                break;
        }
        // The title text chosen per id above is empty for unknown ids.
        bought =  unnamed.PurchaseDialog.show( GameMIDlet.instance, prior, title, "0106", "" + itemId, "0", price, false );
        if( bought ) {
            int id2 = itemId;
            try {
                boolean bool;
                // Only ids 7, 5, 3 and 2 are recorded with 0 after a purchase. Any exception from
                // recording is caught and ignored, so bought is still returned.
                switch( id2 ) {
                    case 7:
                    case 5:
                    case 3:
                    case 2:
                        bool = true;
                        break;
                    default:
                        bool = false;
                        break;
                }
                
                if ( bool ) {
                    unnamed.PurchaseDialog.record( "" + id2, 0 );
                }
            } catch ( Exception localException ) { }
        }
        // Drops the dialog reference and asks for collection and a thread switch before returning.
        unnamed.PurchaseDialog.current = null;
        System.gc();
        Thread.yield();
        return bought;
    }

    /**
     * True when the upgrade is already unlocked; otherwise the purchase dialog decides.
     */
    public static boolean checkAccess( MainCanvas canvas, int itemId ) {
        return isUnlocked( itemId ) || showPurchaseDialog( canvas, itemId );
    }

    /**
     * Items 6 and 4 appear only while they are still locked, so the list holds four to six entries
     * and positions shift with the unlock state. Callers cannot rely on fixed indices.
     */
    public static String[] buildMenuItems() {
        Vector items = new Vector();
        if( !isUnlocked( 6 ) ) {
            items.addElement( "修改器" );
        }
        if( !isUnlocked( 4 ) ) {
            items.addElement( "双倍经验" );
        }
        items.addElement( "换取金币" );
        items.addElement( "全体恢复" );
        items.addElement( "全体升级" );
        items.addElement( "返回游戏" );

        String[] itemList = new String[ items.size() ];
        items.copyInto( itemList );

        return itemList;
    }

    public static void showCheatHint() {
        if( !isUnlocked( 6 ) ) {
            MenuPainter.waitForAnyKey( "使用修改器，可打开所有关卡地图，金钱想用就能"
                                              + "免费用，还有更多惊喜等着你！战斗中按'0'键秘籍菜单可查看！"
            );
        }
    }

    public void resetState() {
        this.state = 0;
    }

    public void startGame() {
        // display doubles as the first-run flag: null means the canvas has never been built.
        if( display == null ) {
            instance = this;

            this.display = Display.getDisplay( this );
            new MainCanvas();

            // state is 1 after the first build; resetState sets it back to 0.
            state = 1;
        } else {
            MainCanvas.instance.showNotify();
        }
    }

    public void resetOnPause() {
        resetState();
    }

    public void startOnResume() {
        startGame();
    }

    public static int startCount = 0;
}
