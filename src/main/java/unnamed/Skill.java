/*
 * Holds one skill record read from a stream, plus queries on it. The constructor stores the index,
 * then load reads every field in a fixed order. paint draws the skill's frame from an icon sprite
 * shared by all skills. getAreaShape loads a range shape by the stored target index from game
 * data. getMaxLevelIndex reports which of the three correction levels is largest, and applyEffects
 * rolls each on-hit effect entry and adds its status to a target.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 技能
 */
public final class Skill {
    
    /**
     * 图标精灵
     */
    private static Sprite icon = core.GameUtils.loadSprite("/images/title/skill_icon.png",
            6, 1);
    
    /**
     * 序号 */
    public byte index;
    
    /**
     * 技能名称
     */
    public String name;
    
    /**
     * 名称说明
     */
    public String description;
    
    /**
     * 技能种别
     */
    public byte kind;
    
    /**
     * 图标
     */
    public byte frame;
    
    /**
     * 攻击特效编号 (/file/effectatk)
     */
    public byte effectId;
    
    /**
     * 初始级别
     */
    public byte level;
    
    /**
     * 初始值
     */
    public int value;
    
    /**
     * 修正等级
     */
    public byte rank;
    
    /**
     * 攻击修正等级
     */
    private byte attackLevel;
    
    /**
     * 防御修正等级 */
    private byte defenseLevel;
    
    /**
     * 速度修正等级 */
    private byte speedLevel;
    
    /**
     * 技能的种类 */
    public byte type;
    
    /**
     * 辅助技能的目标 */
    private byte targetIndex;

    /**
     * 射程范围
     */
    public byte range;

    /**
     * 攻击威力 */
    public int power;

    /**
     * 攻击时附加效果的数据。
     * 配列为&nbsp;[效果种别][类型][几率]
     */
    private byte[][] effects;

    /**
     * 构造新实例
     * @param   number          序号
     * @param   dis             输入流
     */
    public Skill(int number, DataInputStream dis) {
        // The index is cast to byte, so a number above 127 wraps to a negative value.
        index = (byte) number;
        load(dis);
    }
    
    /**
     * 从输入流读取
     * @param   dis             输入流
     */
    private void load(DataInputStream dis) {
        // The reads must follow the stream's field order exactly; a failed read is printed and
        // leaves the rest of the fields at their defaults.
        try {
            name = dis.readUTF();
            description = dis.readUTF();
            kind = dis.readByte();
            frame = dis.readByte();
            effectId = dis.readByte();
            level = dis.readByte();
            value = dis.readInt();
            rank = dis.readByte();
            attackLevel = dis.readByte();
            defenseLevel = dis.readByte();
            speedLevel = dis.readByte();
            type = dis.readByte();
            targetIndex = dis.readByte();
            range = dis.readByte();
            power = dis.readInt();
            // A signed count byte, then three bytes per effect: status, type and chance, as used
            // by applyEffects.
            effects = new byte[dis.readByte()][3];
            for (int i = 0; i < effects.length; i ++) {
                dis.readFully(effects[i]);
            }
        } catch (IOException e) { e.printStackTrace(); }
    }
    
    /**
     * 绘制图标
     */
    public final void paint(Graphics g, int x, int y) {
        // The sprite is static and shared, so frame and position must be set on every call before
        // painting.
        icon.setFrame(frame);
        icon.setPosition(x, y);
        icon.paint(g);
    }
    
    /**
     * 获得使用本技能时的辅助技能目标
     */
    public final AreaShape getAreaShape() {
        return core.MainCanvas.instance.gameData.loadRange(targetIndex);
    }
    
    /**
     * 获得最大修正等级的参数
     * @return  byte            0攻击，1防御，2速度，无修正时为-1
     */
    public final byte getMaxLevelIndex() {
        byte maxLevel;
        // Only a maximum of exactly zero counts as no correction. Ties go to attack, then defense,
        // then speed; for example attack 2, defense 3, speed 3 gives max 3 and returns 1.
        if ((maxLevel = (byte) Math.max(Math.max(
                attackLevel, defenseLevel), speedLevel)) != 0)
        {
            if (maxLevel == attackLevel) {
                return 0;
            }
            if (maxLevel == defenseLevel) {
                return 1;
            }
            if (maxLevel == speedLevel) {
                return 2;
            }
        }
        return -1;
    }
    
    /**
     * 运用效果
     * @param target            目标
     */
    public final void applyEffects(PlayerCharacter target) {
        for (int i = 0; i < effects.length; i ++) {
            // Each effect is rolled separately. It applies only when its chance byte is greater
            // than roll.
            int roll = core.GameUtils.randomInt(100);
            if (effects[i][2] <= roll) {
                continue;
            }
            // Types 0 and 1 both add status effects[i][0]; any other type does nothing even when
            // the roll succeeds.
            switch (effects[i][1]) {
                case 0:
                    target.addStatus(effects[i][0]);
                    break;
                    
                case 1:
                    target.addStatus(effects[i][0]);
                    break;
            }
        }
        
    }
    
}
