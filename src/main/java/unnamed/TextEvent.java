/*
 * Reads a string and two ignored bytes; apply redraws the scene and shows the string in a message
 * box.
 */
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
            dis.readByte(); /* 未使用 */
            dis.readByte(); /* 未使用 */
        } catch (IOException e) { e.printStackTrace(); }
    }
    
    /**
     * 文字列事件的处理
     */
    public final void apply() {
        // Drawing the frame first puts the message over the current scene.
        core.GameScreen.current.renderFrame();
        core.MenuPainter.showMessage(text);
    }

}
