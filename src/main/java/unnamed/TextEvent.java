package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 文字列事件
 */
public final class TextEvent {

    /**
     * 文字列
     */
    private String text = "";

    /**
     * 构造新实例
     * @param   dis             输入流
     */
    public TextEvent(DataInputStream dis) {
        try {
            text = dis.readUTF();
            // These bytes must still be read so the next action starts at the right place.
            dis.readByte(); /* 未使用 */
            dis.readByte(); /* 未使用 */
        } catch (IOException e) { e.printStackTrace(); }
    }
    
    /**
     * 文字列事件的处理
     */
    public final void apply() {
        // Text must be set before openMessage, which shows the board's current message.
        core.GameScene.current.board.message = text;
        core.GameScene.current.board.openMessage();        
    }

}
