/*
 * Holds one event trigger read from a stream: five gating conditions and a list of action objects.
 * addAction turns each tag byte into an action that reads its own record, or into a fixed command
 * string. tryTrigger tests the turn, flag, status-bit, counter and position conditions in that
 * order and stops at the first that fails. If all pass, runActions runs the actions in list order,
 * dispatching on runtime type. The same EventFlags object goes to the branching actions and is
 * changed by TriggerFlag, so later actions see earlier changes. GameReset, "overbattle" and
 * "GameOver" end the rest of the list, and GameScreen.current.finished makes later runActions
 * calls return at once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 事件触发包
 */
public final class StageEvent  {

    /**
     * 阶段序号
     */
    private byte stageId;

    /**
     * 开关条件
     */
    private byte switchId;

    /**
     * 目击条件
     */
    private byte statusRequirement;

    /**
     * 次数条件的计数器序号。为-1则不检查
     */
    private byte counterId;

    /**
     * 次数条件
     */
    private byte counterValue;
    
    /**
     * 坐标X
     */
    private byte posX;
    
    /**
     * 坐标Y
     */
    private byte posY;

    /**
     * 动作组
     */
    private Vector actions;

    /**
     * 构造新实例
     * @param   dis             输入流
     */
    public StageEvent(DataInputStream dis) {
        // These -1 values mean "not checked"; readFrom overwrites them, so they remain only when
        // reading fails early. counterValue keeps 0.
        stageId = -1;        
        switchId =
        statusRequirement =
        counterId = -1;
        posX =
        posY = -1;

        actions = new Vector();
        readFrom(dis);
    }

    /**
     * 从输入流读取
     * @param   dis             输入流
     */
    private void readFrom(DataInputStream dis) {
        int actionCount, i;
        try {
            stageId = dis.readByte();
            switchId = dis.readByte();
            statusRequirement = dis.readByte();
            counterId = dis.readByte();
            counterValue = dis.readByte();
            posX = dis.readByte();
            posY = dis.readByte();
            // A short gives the action count; each action starts with a tag byte whose record is
            // then read by the action's constructor.
            for (actionCount = dis.readShort(), i = 0; i < actionCount; i ++) {
                addAction(actions, dis, dis.readByte());
            }
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * 向动作组中添加一个新实例
     * @param   actionList      动作组
     * @param   dis             输入流
     * @param   tag             事件标识
     */
    public static void addAction(Vector actionList,
            DataInputStream dis, byte tag)
    {
        // Tags outside 0 to 36 add nothing and read no bytes, so the stream must hold only known
        // tags. The list is a parameter, so this fills any Vector, not only this event's.
        switch (tag) {

            case 0:
                actionList.addElement(new UnitDeployment(dis));
                break;

            case 1:
                actionList.addElement(new BattleScript(dis));
                break;

            case 2:
                actionList.addElement(new BalloonEvent(dis));
                break;

            case 3:
                actionList.addElement(new ScreenScroll(dis));
                break;

            case 4:
                actionList.addElement(new ActionScript(dis));
                break;

            case 5:
                actionList.addElement(new EnvironmentChange(dis));
                break;

            case 6:
                actionList.addElement(new TileOverrides(dis));
                break;

            case 7:
                actionList.addElement(new ItemAction(dis));
                break;

            case 8:
                actionList.addElement(new CameraFocus(dis));
                break;

            case 9:
                actionList.addElement(new UnitOrder(dis));
                break;

            case 10:
                actionList.addElement(new EffectPlayer(dis));
                break;
                
            case 11:
                actionList.addElement(new StatChange(dis));
                break;
                
            case 12:
                actionList.addElement(new UnitEffect(dis));
                break;

            case 13:
                actionList.addElement(new ItemReward(dis));
                break;
                
            case 14:
                actionList.addElement(new TurnChange(dis));
                break;
                
            case 15:
                actionList.addElement(new GoldChange(dis));
                break;

            case 16:
                actionList.addElement(new ExpChange(dis));
                break;
                
            case 17:
                actionList.addElement(new UnitStateEvent(dis));
                break;
                
            case 18:
                actionList.addElement(new FlagChange(dis));
                break;
                
            case 19:
                actionList.addElement(new FlagValue(dis));
                break;
                
            case 20:
                actionList.addElement(new SelectMenu(dis));
                break;
                
            case 21:
                actionList.addElement(new TextEvent(dis));
                break;
                
            case 22:
                actionList.addElement(new ResultScreen(dis));
                break;
                
            case 23:
                // Tags 23, 29, 32 and 33 read no bytes and store a command string that runActions
                // matches with equals.
                actionList.addElement("overbattle");
                break;
                
            case 24:
                actionList.addElement(new RandomTable(dis));
                break;
                
            case 25:
                actionList.addElement(new GameReset(dis));
                break;
                
            case 26:
                actionList.addElement(new TriggerFlag(dis));
                break;
                
            case 27:
                actionList.addElement(new ScriptEvent(dis));
                break;
                
            case 28:
                actionList.addElement(new ConditionalEvent(dis));
                break;
            
            case 29:
                actionList.addElement("PASSALL");
                break;
                
            case 30:
                actionList.addElement(new AnimationEvent(dis));
                break;
                
            case 31:
                actionList.addElement(new ConditionalEvent2(dis));
                break;
                
            case 32:
                actionList.addElement("GameOver");
                break;
                
            case 33:
                actionList.addElement("ConnectWeb");
                break;
                
            case 34:
                actionList.addElement(new Reward(dis));
                break;
            
            case 35:
                actionList.addElement(new TileState(dis));
                break;
                
            case 36:
                actionList.addElement(new ScrollTarget(dis));
                break;
        }
    }

    /**
     * 尝试触发事件动作包
     * @param   motion          事件状态标志
     */
    public final boolean tryTrigger(EventFlags motion) {
        
        /* 阶段条件 */
        if (!(stageId >= 0 ? stageId == core.GameScreen.current.battleScreen.turn
                : true))
        {
            // A negative stageId matches any turn; otherwise it must equal battleScreen.turn, so a
            // battle screen must exist for such an event.
            return false;
        }
        /* 标志条件 */
        if (!hasFlag(switchId)) {
            // hasFlag passes for a negative switchId.
            return false;
        }
        /* 目击条件 */
        if (!matchesStatus(motion, statusRequirement)) {
            // The status test reads the motion bits that TriggerFlag actions may have set earlier.
            return false;
        }
        /* 次数条件 */
        if (!hasCounter(counterId, counterValue)) {
            return false;
        }
        /* 坐标条件 */
        if (posX >= 0) {
            // The position test uses the field mover when there is no battle screen, and the
            // battle's active unit otherwise.
            core.BattleUnit unit = null;
            if (core.GameScreen.current.battleScreen == null) {
                unit = core.GameScreen.current.fieldMenu.mover;
            } 
            else {
                unit = core.GameScreen.current.battleScreen.getActiveUnit();
            }
            if (!(posX == unit.tileX
                    && posY == unit.tileY))
            {
                return false;
            }
        }
        
        /* 展开事件动作组 */
        runActions(actions, motion);
        // true means the actions ran, not that each of them did something.
        return true;
    }

    /**
     * 确认标志的开启/关闭
     * @param   flagNo          要检查的标志序号。负数代表不检查
     */
    public static boolean hasFlag(int flagNo) {
        if (flagNo >= 0) {
            // A flag counts as on for any value of 1 or more; for example eventFlags[5] = 2 passes
            // for flagNo 5. A negative flagNo always passes.
            if (core.MainCanvas.instance.eventFlags[flagNo] >= 1) {
                return true;
            }
            return false;
        }
        return true;
    }
        
    /**
     * 检查发生条件。设定了条件时，才检查
     * @param   flags           事件状态标志
     * @param   indexNo         条件参数
     * @return                  是否满足条件
     */
    public static boolean matchesStatus(EventFlags flags, int indexNo) {
        int index = indexNo;
        if (!(index < 0)) {
            if (index == -1) {
                return true;
            }
            // Indexes 0 to 3 test bits 1, 2, 4 and 8; for example index 2 with bits 5 (binary 101)
            // finds 4 set and passes. Indexes above 3 fail.
            switch (index) {
                case 0:
                    if ((flags.bits & 1) != 0) {
                        return true;
                    }
                    return false;
                case 1:
                    if ((flags.bits & 2) != 0) {
                        return true;
                    }
                    return false;
                case 2:
                    if ((flags.bits & 4) != 0) {
                        return true;
                    }
                    return false;
                case 3:
                    if ((flags.bits & 8) != 0) {
                        return true;
                    }
                    return false;
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * 检查发生条件。设定了条件时，才检查
     * @param   counterId       计数器序号
     * @param   value           条件参数
     * @return                  是否满足条件
     */
    public static boolean hasCounter(int counterId, int value) {
        if (counterId >= 0) {
            // The counter must reach at least value; for example a counter at 3 passes value 2 and
            // fails value 4.
            if (core.MainCanvas.instance.eventCounters[counterId] >= value) {
                return true;
            }
            return false;
        }
        return true;
    }

/* ---------------------------------- *
 *                动作                *
 * ---------------------------------- */

    /**
     * 执行动作
     * @param   actions         事件处理对象组
     * @param   motion          事件状态标志
     */
    public static void runActions(Vector actions, EventFlags motion) {

        Object action;

        // The check runs once on entry; a GameOver inside this call ends it by its own break.
        if (core.GameScreen.current.finished) { /* 是否需要停止执行 */
            return;
        }
        /* 从动作组取回要执行的内容 */
        for (int i = 0; i < actions.size(); i ++) {

            action = actions.elementAt(i);

            if (action instanceof UnitDeployment) {
                /* 部署多个单位 */
                ((UnitDeployment) action).deploy();
            }
            else
            if (action instanceof BattleScript) {
                /* 我方出击 */
                ((BattleScript) action).run();
            }
            else
            if (action instanceof BalloonEvent) {
                /* 气球对白 */
                ((BalloonEvent) action).show();
            }
            else
            if (action instanceof ScreenScroll) {
                /* 画面的滑动 */
                ScreenScroll scroll
                        = (ScreenScroll) action;
                // distance is divided by 30 with integer division, so 95 scrolls 3 steps; only
                // directions 0 and 1 scroll.
                switch (scroll.direction) {
                    case 0: /* 左 */
                        ScreenScroll.scrollLeft(scroll.distance / 30);
                        break;
                    case 1: /* 右 */
                        ScreenScroll.scrollRight(scroll.distance / 30);
                        break;
                }
            }
            else
            if (action instanceof ActionScript) {
                /* 影响范围瓷砖及到达者的改变 */
                ((ActionScript) action).execute();
            }
            else
            if (action instanceof EnvironmentChange) {
                /* 战斗环境变化 */
                ((EnvironmentChange) action).apply();
            }
            else
            if (action instanceof TileOverrides) {
                /* 调换地图瓷砖 */
                ((TileOverrides) action).apply();
            }
            else
            if (action instanceof ItemAction) {
                /* 道具 */
                ((ItemAction) action).apply();
            }
            else
            if (action instanceof CameraFocus) {
                /* 画面移动到指定坐标 */
                ((CameraFocus) action).apply();
            }
            else
            if (action instanceof UnitOrder) {
                /* 根据指定单位，进行移动或战斗 */
                ((UnitOrder) action).apply();
            }
            else
            if (action instanceof EffectPlayer) {
                /* 特殊效果 */
                ((EffectPlayer) action).play();
            }
            else
            if (action instanceof StatChange) {
                /* 数值增加 */
                ((StatChange) action).apply();
            }
            else
            if (action instanceof UnitEffect) {
                /* 单位状态的变化 */
                ((UnitEffect) action).apply();
            }
            else
            if (action instanceof ItemReward) {
                /* 取得道具 */
                ((ItemReward) action).apply();
            }
            else
            if (action instanceof TurnChange) {
                /* 回合数变化 */
                ((TurnChange) action).apply();
            }
            else
            if (action instanceof GoldChange) {
                /* 持有金额的变化 */
                ((GoldChange) action).apply();
            }
            else
            if (action instanceof ExpChange) {
                /* 经验值变化 */
                ((ExpChange) action).apply();
            }
            else
            if (action instanceof UnitStateEvent) {
                /* 改变状态 */
                ((UnitStateEvent) action).apply();
            }
            else
            if (action instanceof FlagChange) {
                /* 标志的开关变化 */
                if (((FlagChange) action).on) {
                    // FlagChange stores only 1 or 0, while FlagValue stores any value; hasFlag
                    // treats any value of 1 or more as on.
                    core.MainCanvas.instance.eventFlags[((FlagChange) action).index] =
                            1;
                }
                else {
                    core.MainCanvas.instance.eventFlags[((FlagChange) action).index] =
                            0;
                }
            }
            else
            if (action instanceof FlagValue) {
                /* 设定标志的值 */
                core.MainCanvas.instance.eventFlags[((FlagValue)
                        action).index] =
                            ((FlagValue)
                                    action).value;
            }
            else
            if (action instanceof SelectMenu) {
                /* 选择分支 */
                ((SelectMenu) action).run(motion);
            }
            else
            if (action instanceof TextEvent) {
                /* 在文章框中执行描述 */
                ((TextEvent) action).apply();
            }
            else
            if (action instanceof ResultScreen) {
                /* 战斗动画显示 */
                ((ResultScreen) action).show();
            }
            else
            if (action instanceof RandomTable) {
                /* 随机选取 */
                ((RandomTable) action).pickRandom(motion);
            }
            else
            if (action instanceof GameReset) {
                ((GameReset) action).reset();
                // A reset skips every remaining action in this list.
                break;
            }
            else
            if (action instanceof TriggerFlag) {
                /* 设定或清除事件状态标志位 */
                EventFlags flags = motion;
                TriggerFlag trigger =
                        (TriggerFlag) action;
                // Ids 0 to 3 set or clear bits 1, 2, 4 and 8, the same mapping matchesStatus
                // reads; for example id 2 enabled on bits 1 gives 5.
                switch (trigger.id) {
                    case 0:
                        flags.bits =
                            trigger.enabled
                            ? flags.bits | 1
                            : flags.bits & ~ 1;
                        break;
                    case 1:
                        flags.bits =
                            trigger.enabled
                            ? flags.bits | 2
                            : flags.bits & ~ 2;
                        break;
                    case 2:
                        flags.bits =
                            trigger.enabled
                            ? flags.bits | 4
                            : flags.bits & ~ 4;
                        break;
                    case 3:
                        flags.bits =
                            trigger.enabled
                            ? flags.bits | 8
                            : flags.bits & ~ 8;
                        break;
                }
            }
            else
            if (action instanceof ScriptEvent) {
                ((ScriptEvent) action).run(motion);
            }
            else
            if (action instanceof ConditionalEvent) {
                /* 事件的分歧 */
                ((ConditionalEvent) action).trigger(motion);
            }
            else
            if (action instanceof ConditionalEvent2) {
                /* 事件的分歧 */
                ((ConditionalEvent2) action).trigger(motion);
            }
            else
            if (action instanceof AnimationEvent) {
                /* 播放动画直到回到首帧 */
                AnimationEvent anim =
                        (AnimationEvent) action;
                
                // Mode -1 only clears the current map effect; any other mode becomes the pending
                // tick count for a newly loaded effect.
                if (anim.mode == -1) {
                    core.GameScreen.current.battlefield.currentEffect = null;
                }
                else {
                    core.GameScreen.current.battlefield.pendingEffectTicks = anim.mode;
                    core.GameScreen.current.battlefield.currentEffect = (core.MainCanvas.instance.gameData.loadMapEffect(anim.animationId));
                    core.GameScreen.current.battlefield.currentEffect.start(anim.x, anim.y);
                    // The do-while waits at least one frame before testing, then blocks until the
                    // effect is back at frame 0 with counter 0.
                    do {
                        core.GameScreen.current.waitFrame();
                    }   while (!(core.GameScreen.current.battlefield.currentEffect.sprite.getFrame() == 0
                            && core.GameScreen.current.battlefield.currentEffect.counter == 0));
                }
            }
            else
            if (action instanceof Reward) {
                /* 画面震动 */
                Reward reward = (Reward) action;
                // The shake alternates the horizontal scroll: with count 4 and type 3 the offsets
                // are -3, +3, -3, +3 around the saved value.
                int savedScrollX = core.GameScreen.scrollX;
                int back = 1;
                for (int j = 0; j < reward.count; j ++) {
                    
                    if (back != 0) {
                        core.GameScreen.scrollX -= reward.type;
                        back = 0;
                    } else {
                        core.GameScreen.scrollX += reward.type;
                        back = 1;
                    }
                    
                    // renderFrame's result is treated as the frame time in milliseconds and padded
                    // up to reward.value; for example value 50 and 20 ms drawn sleeps 30.
                    int frameMillis = core.GameScreen.current.renderFrame();
                    core.MainCanvas.instance.flushGraphics();
                    
                    /* 补足每帧的时间 */
                    if (reward.value > frameMillis) {
                        core.GameUtils.sleepMillis(reward.value - frameMillis);
                    }
                    // The scroll is restored after every frame, so it ends at the saved value
                    // whatever the count.
                    core.GameScreen.scrollX = savedScrollX;
                }
            }
            else
            if (action instanceof TileState) {
                /* 地图上使用的状态变化 */
                ((TileState) action).apply();
            }
            else
            if (action instanceof ScrollTarget) {
                /* 地图画面跳跃 */
                ((ScrollTarget) action).scrollToTarget();
            }
            else
            if (action instanceof String) {
                String command = (String) action;
                if (command.equals("overbattle")) {
                    /* 退出地图战 */
                    if (core.GameScreen.current.battleScreen != null) {
                        // In battle this stops the battle loop, switches music, plays intro 1 and
                        // marks the battle over; on the field it stops the field menu instead.
                        // Either way the break ends the action list.
                        core.GameScreen.current.battleScreen.running =
                                false;
                        core.GameUtils.stopMusic();
                        core.GameUtils.playMusic("bgm002.mid",
                                1);
                        core.GameScreen.current.battleScreen.playIntro(
                                1);
                        core.GameScreen.current.battleScreen.battleOver =
                            true;
                    } else {
                        core.GameScreen.current.fieldMenu.running =
                                false;
                    }
                    /* 脱离循环 */
                    break;
                }
                else
                if (command.equals("PASSALL")) {
                    // Shows the lines of maker.txt as credits, then fills the screen with 0.
                    core.MenuPainter.showCredits(core.MenuScreen.readTextLines("maker.txt"));
                    core.MenuPainter.fillScreen(0);
                }
                else
                if (command.equals("GameOver")) {
                    //游戏结束
                    if (core.GameScreen.current.battleScreen != null) {
                        // In battle it stops the loop and shows the centred over image every 100
                        // ms until any key reads non-zero.
                        core.GameScreen.current.battleScreen.running =
                                false;
                        Image overImage = core.GameUtils.loadImage("/images/title/over.png");
                        core.GameUtils.playMusic("bgm003.mid",
                                -1);
                        core.MainCanvas.instance.clearKeyResult();
                        while (core.MainCanvas.instance.getKeyStates() == 0) {
                            core.MenuPainter.fillScreen(0);
                            core.MainCanvas.instance.g.drawImage(overImage, core.GameUtils.centerX(overImage.getWidth()),
                                    core.GameUtils.centerY(overImage.getHeight()), 0);
                            ((GameCanvas) core.MainCanvas.instance).flushGraphics();
                            core.GameUtils.sleepMillis(100);
                        }
                    } else {
                        core.GameScreen.current.fieldMenu.running =
                                false;
                    }
                    // finished makes every later runActions call return at once.
                    core.GameScreen.current.finished = true;
                    break;
                }
            }
        }
    }
}
