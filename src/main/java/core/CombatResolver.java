/*
 * Resolves one attack or skill use against a list of targets and draws a confirmation preview of
 * the outcome. processTurn fills each target's BattleUnit fields: power as the hit chance clamped
 * to 0..100, active as the hit result, plus blocking, damage and effectKind. It then overrides
 * those fields for support skills and, for a plain attack, computes an adjacent target's
 * counterattack onto the attacker. The field activeUnit carries the chosen counterattacker between
 * the helper calls and switches their modifiers. showBattleChoice reads the same fields, so it
 * depends on processTurn having run on the same targets first.
 */
package core;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import unnamed.RoleTemplate;
import unnamed.PlayerCharacter;
import unnamed.Skill;

public final class CombatResolver {

    /**
     * Counterattacker chosen by the last processTurn, or null when none qualified. computeHitRate
     * and computeDamage compare their attacker against it and, on a match, use the fixed counter
     * modifiers 70 and 100 instead of the direction-based ones.
     */
    public BattleUnit activeUnit;

    /**
     * The steps run in this order: computeHitRate sets power and active, rollEvade sets
     * blocking, then computeDamage sets damage.
     */
    public final void processTurn( BattleUnit attacker, Vector targets, Skill skill ) {
        // 计算命中、闪避与伤害
        for( int i = targets.size() - 1; i >= 0; i-- ) {
            BattleUnit target = ( BattleUnit ) targets.elementAt( i );
            // Cleared before any counter check so that, after the call, only the counterattacker
            // picked below is marked selected for the preview.
            target.selected = false;
            computeHitRate( attacker, target, skill );
            rollEvade( attacker, target );
            computeDamage( attacker, target, skill );
        }

        // 加持或补血
        if( skill.type == 0 || skill.kind == 1 || skill.kind == 4 || skill.kind == 2 || skill.kind == 5 ) {
            // Support skills always hit, never block and deal no damage. This reset runs before
            // setTurnFlags, which then writes skill.power into damage for effect types 2 and 5;
            // reversing the order would zero that amount.
            for( int i = targets.size() - 1; i >= 0; i-- ) {
                BattleUnit unit = ( BattleUnit ) targets.elementAt( i );
                unit.damage = 0;
                unit.power = 100;
                unit.active = true;
                unit.blocking = false;
            }
        }

        // Magic skills with effect type 0 or 3 never leave blocking set on a target.
        if( skill.rank == 1 && ( skill.kind == 0 || skill.kind == 3 ) ) {
            for( int i = targets.size() - 1; i >= 0; i-- ) {
                BattleUnit unit = ( BattleUnit ) targets.elementAt( i );
                unit.blocking = false;
            }
        }

        // 攻防类型
        setTurnFlags( skill, targets );

        // 近攻反击
        this.activeUnit = null;
        // A counter is possible only when the attacker used its own attack skill and its status is
        // not 1.
        if( skill.equals( attacker.attackSkill ) && attacker.unit.weapon.type != 1 ) {
            // Each target is checked on its own. A target with weapon type 1, or one that cannot
            // act, never counters.
            for( int i = targets.size() - 1; i >= 0; i-- ) {
                BattleUnit target = ( BattleUnit ) targets.elementAt( i );

                if( target.unit.weapon.type == 1 ) {// 无战斗能力
                    continue;
                }

                boolean nearby;
                // A target that cannot act is forced to be hit unblocked with power 100,
                // overriding what the first loop rolled, and it does not counter.
                if( !target.canAct() ) {// 无法行动
                    target.active = true;
                    target.blocking = false;
                    target.power = 100;
                    nearby = false;
                } else if( attacker.tileX - target.tileX == 1 && attacker.tileY - target.tileY == 0 ) {// 相邻
                    nearby = true;
                } else if( attacker.tileX - target.tileX == -1 && attacker.tileY - target.tileY == 0 ) {
                    nearby = true;
                } else if( attacker.tileX - target.tileX == 0 && attacker.tileY - target.tileY == 1 ) {
                    nearby = true;
                } else if( attacker.tileX - target.tileX == 0 && attacker.tileY - target.tileY == -1 ) {
                    nearby = true;
                } else {
                    nearby = false;
                }

                // The target's own attack skill must also be able to reach the attacker.
                if( nearby && target.attackSkill.getAreaShape().isInRange( target.tileX, target.tileY, attacker.tileX, attacker.tileY, GameScreen.current.battlefield, target.unit.weapon.getRange() ) ) {

                    // Every qualifying target writes its counter results onto attacker. Because
                    // the loop runs backwards, attacker and activeUnit end with the lowest-index
                    // counterattacker, the only one left marked for the preview.
                    if( this.activeUnit != null ) this.activeUnit.selected = false;
                    this.activeUnit = target;
                    this.activeUnit.selected = true;// 近身反击

                    // Roles swap here: the counterattacker is passed as attacker, and because it
                    // now equals activeUnit, computeHitRate uses counterMod 70 and computeDamage
                    // uses directionMod 100. The results land in attacker's power, active,
                    // blocking and damage fields, which showBattleChoice shows for the selected
                    // target.
                    computeHitRate( this.activeUnit, attacker, this.activeUnit.attackSkill );
                    rollEvade( this.activeUnit, attacker );
                    computeDamage( this.activeUnit, attacker, this.activeUnit.attackSkill );


                    // setTurnFlags takes a Vector, so the single attacker is wrapped in a new
                    // one-element Vector. This gives it the counter skill's effectKind and, for
                    // effect types 2 and 5, that skill's damage.
                    Vector defenders = new Vector();
                    defenders.addElement( attacker );
                    setTurnFlags( target.attackSkill, defenders );
                }
            }
        }

    }

    /**
     * Effect types 2 and 5 set effectKind 0 and damage to skill.power. Every other type only sets
     * effectKind 1.
     */
    private static void setTurnFlags( Skill skill, Vector units ) {
        if( skill.kind == 2 || skill.kind == 5 ) { // heal
            for( int i = units.size() - 1; i >= 0; i-- ) {
                BattleUnit unit = ( BattleUnit ) units.elementAt( i );
                unit.effectKind = 0;
                unit.damage = skill.power;
            }
        } else {
            for( int i = units.size() - 1; i >= 0; i-- ) {
                BattleUnit unit = ( BattleUnit ) units.elementAt( i );
                unit.effectKind = 1;
            }
        }
    }

    /**
     * Runs a blocking preview loop over targets and returns whether the player confirmed. targets
     * must hold at least one unit, because the first frame reads element 0. Each pass redraws the
     * screen, waits 30 ms and reads the key state. Key code -2 steps index forward and -1 steps it
     * back, both clamped to the list; -3 and -4 set confirmed to true and false; -5 returns
     * confirmed as it stands; -7 returns false; any other code keeps looping.
     */
    public final boolean showBattleChoice( int x, int y, BattleUnit attacker, Vector targets ) {
        Sprite battleIcon = GameUtils.loadSprite( "/images/title/att_def.png", 2, 1 );
        Sprite numberIcon = GameUtils.loadSprite( "/images/title/att_hit.png", 2, 1 );
        Sprite buttonIcon = GameUtils.loadSprite( "/images/title/ok_cancel.png", 4, 1 );

        int index = 0;
        boolean confirmed = true;

        // The battlefield status display is off while the preview is shown and is turned back on
        // just before returning.
        GameScreen.current.battlefield.showStatus = false;
        GameScreen.current.context.clearKeyResult();

        for( ;; ) {
            GameScreen.current.renderFrame();
            // 背景
            MenuPainter.drawFrame( MenuPainter.menuBox, x, y, 176, 67 );

            BattleUnit target = ( BattleUnit ) targets.elementAt( index );

            // 自己技能显示
            drawFrameAt( battleIcon, 0, x + 5, y + 5 );

            attacker.sprite.setPosition( x, 68 );
            attacker.sprite.paint( GameScreen.current.graphics );

            GameScreen.current.drawBar( 0, x + 22, y + 6, attacker.unit.getHp(), attacker.unit.getMaxHp() );
            MenuPainter.drawNumber( GameScreen.current.numberSprite, attacker.unit.getHp(), x + 38, y + 5 );
            MenuPainter.drawNumber( GameScreen.current.numberSprite, attacker.unit.getMaxHp(), x + 67, y + 5 );

            drawFrame( numberIcon, 0, x + 39, y + 23 );
            // target.damage and target.power are the values processTurn computed; power is the hit
            // chance already clamped to 0..100.
            MenuPainter.drawNumber( GameScreen.current.numberSprite, target.damage, x + 77, y + 26 );

            drawFrame( numberIcon, 1, x + 39, y + 36 );
            MenuPainter.drawNumber( GameScreen.current.numberSprite, target.power, x + 77, y + 39 );

            // 对方技能显示
            drawFrameAt( battleIcon, 1, x + 161, y + 5 );

            target.sprite.setPosition( x + 136, 68 );
            target.sprite.paint( GameScreen.current.graphics );

            GameScreen.current.drawBar( 0, x + 101, y + 6, target.unit.getHp(), target.unit.getMaxHp() );
            MenuPainter.drawNumber( GameScreen.current.numberSprite, target.unit.getHp(), x + 117, y + 5 );
            MenuPainter.drawNumber( GameScreen.current.numberSprite, target.unit.getMaxHp(), x + 146, y + 5 );

            // Only the target that processTurn marked as counterattacker gets a second column.
            // That column is read from the attacker's fields, which the counter computation
            // filled.
            if( target.selected ) {
                drawFrame( numberIcon, 0, x + 92, y + 23 );
                MenuPainter.drawNumber( GameScreen.current.numberSprite, attacker.damage, x + 130, y + 26 );

                drawFrame( numberIcon, 1, x + 92, y + 36 );
                MenuPainter.drawNumber( GameScreen.current.numberSprite, attacker.power, x + 130, y + 39 );
            }

            MenuPainter.drawOkCancel( buttonIcon, y + 67 + 2, confirmed );

            // Arrows appear only for a list of two or more, and the arrow at either end of the
            // range is hidden.
            if( targets.size() > 1 ) {
                if( index > 0 ) {
                    MenuPainter.drawArrow( 0, x + 161, y );
                }
                if( index < targets.size() - 1 ) {
                    MenuPainter.drawArrow( 1, x + 161, y + 67 - 10 );
                }
            }

            GameScreen.current.context.flushGraphics();
            GameUtils.sleepMillis( 30 );

            switch( GameScreen.current.context.getKeyStates() ) {
                case -2:
                    if( ++index > targets.size() - 1 ) {
                        index = targets.size() - 1;
                    }
                    continue;
                case -1:
                    if( --index < 0 ) {
                        index = 0;
                    }
                    continue;
                // Keys 1, 7 and 3 act only when MainCanvas.isPirated is set. Key 1 forces every
                // target to be hit unblocked, key 7 forces a hit that is blocked, and key 3 forces
                // a miss with power 0; damage is left as computed.
                case Canvas.KEY_NUM1:
                    if( MainCanvas.isPirated ) {
                        for( int i = targets.size() - 1; i >= 0; i-- ) {
                            BattleUnit unit = ( BattleUnit ) targets.elementAt( i );
                            unit.power = 100;
                            unit.active = true;
                            unit.blocking = false;
                        }
                    }
                    continue;
                case Canvas.KEY_NUM7:
                    if( MainCanvas.isPirated ) {
                        for( int i = targets.size() - 1; i >= 0; i-- ) {
                            BattleUnit unit = ( BattleUnit ) targets.elementAt( i );
                            unit.power = 100;
                            unit.active = true;
                            unit.blocking = true;
                        }
                    }
                    continue;
                case Canvas.KEY_NUM3:
                    if( MainCanvas.isPirated ) {
                        for( int i = targets.size() - 1; i >= 0; i-- ) {
                            BattleUnit unit = ( BattleUnit ) targets.elementAt( i );
                            unit.power = 0;
                            unit.active = false;
                        }
                    }
                    continue;
                case -3:
                    confirmed = true;
                    continue;
                case -4:
                    confirmed = false;
                    continue;
                // Cancel exit: returns false whatever confirmed held.
                case -7:
                    confirmed = false;
                    break;
                // Confirm exit: falls through to return the current choice, which starts as true.
                case -5:
                    break;
                default:
                    continue;
            }
            GameScreen.current.battlefield.showStatus = true;
            return confirmed;
        }
    }

    /**
     * Selects frameNum, moves the sprite to (x, y) and paints it onto the current screen graphics;
     * drawFrameAt does the same.
     */
    private static void drawFrame( Sprite sprite, int frameNum, int x, int y ) {
        sprite.setFrame( frameNum );
        sprite.setPosition( x, y );
        sprite.paint( GameScreen.current.graphics );
    }

    private static void drawFrameAt( Sprite sprite, int frameNum, int x, int y ) {
        sprite.setFrame( frameNum );
        sprite.setPosition( x, y );
        sprite.paint( GameScreen.current.graphics );
    }

    /**
     * Writes defender.damage for rank 0 and rank 1 skills and leaves it untouched for any other
     * rank. Both formulas divide by powerDefense, so it must be nonzero or the integer division
     * throws ArithmeticException.
     */
    private void computeDamage( BattleUnit attacker, BattleUnit defender, Skill skill ) {
        int skillPower;

        if( skill.rank == 0 ) {// physical
            skillPower = attacker.unit.getAttack() + attacker.unit.weapon.damage + skill.power + attacker.unit.getMagicPower();
        } else if( skill.rank == 1 ) {// magical
            skillPower = attacker.unit.getDefense() + attacker.unit.weapon.accuracy + attacker.unit.getElementValue();
        } else {
            skillPower = 0;
        }

        int powerDefense;
        // 组合防御
        if( skill.rank == 0 ) {// physical
            powerDefense = defender.unit.getAttack() + defender.unit.weapon.armor + defender.unit.getMagicPower();
        } else if( skill.rank == 1 ) {// magical
            // Magical defense adds a resistance read from the top object on the defender's tile.
            // Stat A, B or C is chosen by the defender's element type 0, 1 or 2; any other type
            // adds nothing.
            StatSprite tile = GameScreen.current.battlefield.tileTopObject( defender.tileX, defender.tileY );
            int resistance = 0;
            switch( defender.unit.getElementType() ) {
                case 0:
                    resistance = tile.getStatA();
                    break;
                case 1:
                    resistance = tile.getStatB();
                    break;
                case 2:
                    resistance = tile.getStatC();
                    break;
                default:
                    break;
            }
            powerDefense = defender.unit.getDefense() + defender.unit.weapon.critical + defender.unit.getElementValue() + resistance;
        } else {
            powerDefense = 0;
        }

        // Physical damage is evaluated left to right in integer math. Example: skillPower 40 and
        // powerDefense 20 give 80; a height lead of 1 gives 80*110 = 8800; affinity 100 and the
        // /10000 give 88; distance 1 gives 88*95 = 8360.
        if( skill.rank == 0 ) {
            // 地势、关系与距离
            int damage = skillPower * skillPower / powerDefense * ( 100 + 10 * ( attacker.tileHeight - defender.tileHeight ) ) * getTypeAffinity( attacker.unit, defender.unit ) / 10000 * getDistancePenalty( attacker, defender );
            int directionMod;
            if( attacker.equals( this.activeUnit ) ) {// 反击
                directionMod = 100;
            } else {
                switch( getCounterType( attacker.directionTo( defender.tileX, defender.tileY ), defender.direction ) ) {
                    case 0:
                        directionMod = 80;
                        break;
                    case 1:
                        directionMod = 100;
                        break;
                    case 2:
                        directionMod = 120;
                        break;
                    default:
                        directionMod = 0;
                        break;
                }
            }

            // Continuing the example with directionMod 120: 8360*120/10000 = 100. An unknown
            // counter type gives directionMod 0 and so no damage.
            damage = damage * directionMod / 10000;
            // Each step of unitClass difference shifts damage by 15 percent; with the attacker one
            // class higher, 100 becomes 115.
            defender.damage = damage * ( 100 + ( attacker.unit.unitClass - defender.unit.unitClass ) * 15 ) / 100;// 等级
        } else if( skill.rank == 1 ) {
            // Magical example: skillPower 30, powerDefense 15 and skill.power 20 give 900/15 + 20
            // = 80, and affinity 80 brings that to 64. No height, distance, direction or class
            // term applies.
            defender.damage = ( ( skillPower * skillPower / powerDefense ) + skill.power ) * getTypeAffinity( attacker.unit, defender.unit ) / 100;
        }
    }

    /**
     * Maps the element difference (attacker minus defender): -1 or 2 give 100, equal elements give
     * 80, and anything else gives 60. Example: elements 2 and 0 differ by 2, giving 100; elements
     * 1 and 0 differ by 1, giving 60.
     */
    private static int getTypeAffinity( PlayerCharacter attacker, PlayerCharacter defender ) {
        byte attackerElement = attacker.getElementType();
        byte defenderElement = defender.getElementType();

        if( attackerElement - defenderElement == -1 || attackerElement - defenderElement == 2 ) {
            return 100;
        } else
        if( attackerElement - defenderElement == 0 ) {
            return 80;
        } else {
            return 60;
        }
    }

    /**
     * Returns 100 minus 5 for each tile of Manhattan distance: adjacent gives 95, three tiles away
     * gives 85. Beyond 20 tiles the value goes negative, and so do the products that use it.
     */
    private int getDistancePenalty( BattleUnit attacker, BattleUnit defender ) {
        return 100 - ( Math.abs( attacker.tileX - defender.tileX ) + Math.abs( attacker.tileY - defender.tileY ) ) * 5;
    }

    /**
     * Compares the attacker's direction with the defender's, where 3 pairs with 2 and 0 pairs with
     * 1. The paired direction returns 0, the same direction returns 2, and any other returns 1. A
     * defender direction outside 0 to 3 returns 0. Callers map 0, 1 and 2 to their smallest,
     * middle and largest modifiers.
     */
    public static byte getCounterType( byte attackDirection, byte defenseDirection ) {
        switch( defenseDirection ) {
            case 3:
                if( attackDirection == 2 ) {
                    return 0;
                } else if( attackDirection == 3 ) {
                    return 2;
                } else {
                    return 1;
                }
            case 2:
                if( attackDirection == 3 ) {
                    return 0;
                } else if( attackDirection == 2 ) {
                    return 2;
                } else {
                    return 1;
                }
            case 0:
                if( attackDirection == 1 ) {
                    return 0;
                } else if( attackDirection == 0 ) {
                    return 2;
                } else {
                    return 1;
                }
            case 1:
                if( attackDirection == 0 ) {
                    return 0;
                } else if( attackDirection == 1 ) {
                    return 2;
                } else {
                    return 1;
                }
        }

        return 0;
    }

    /**
     * Sets defender.power to the hit chance clamped to 0..100 and defender.active to the result of
     * the hit roll.
     */
    private void computeHitRate( BattleUnit attacker, BattleUnit defender, Skill skill ) {
        int hitRate;	// 命中
        int potentialBase;
        int counterMod;
        int potential;
        int positionBonus;
        int result;

        // compute potential
        potentialBase = attacker.unit.weapon.stun + attacker.unit.getMagicPower() + 20;
        // Example: stun 10 and magic power 10 give a base of 40; 1600 divided by speed 12 plus
        // knockback 4 gives 100, and class 2 scales it to 10000. A zero sum of speed and knockback
        // makes the division throw.
        potential = ( potentialBase * potentialBase ) / ( defender.unit.getSpeed() + defender.unit.weapon.knockback );
        switch( defender.unit.unitClass ) {
            case 0:
                potential *= 50;
                break;
            case 1:
                potential *= 75;
                break;
            case 2:
                potential *= 100;
                break;
            default:
                potential = ( 0 );
                break;
        }

        // Each tile of height advantage adds 10 percent; with equal heights the example stays at
        // 100.
        hitRate = ( potential * ( 100 + 10 * ( attacker.tileHeight - defender.tileHeight ) ) ) / 10000;

        if( attacker.equals( this.activeUnit ) ) {
            counterMod = 70;
        } else {
            switch( getCounterType( attacker.directionTo( defender.tileX, defender.tileY ), defender.direction ) ) {
                case 0:
                    counterMod = 75;
                    break;
                case 1:
                    counterMod = 100;
                    break;
                case 2:
                    counterMod = 120;
                    break;
                default:
                    counterMod = ( 0 );
                    break;
            }
        }

        // With counterMod 100 and an adjacent defender: 100*100*95/10000 = 95.
        result = hitRate * counterMod * getDistancePenalty( attacker, defender ) / 10000;

        // Adding skill.range and the difference of applySkillBonus for the two sides gives the
        // final chance; a skill.range of 5 brings the example to 100.
        positionBonus = result + skill.range + applySkillBonus( attacker ) - applySkillBonus( defender );
        defender.power = positionBonus;

        // Only the stored power is clamped. The hit roll below compares against the unclamped
        // positionBonus.
        if( defender.power < 0 ) {
            defender.power = 0;
        } else if( defender.power > 100 ) {
            defender.power = 100;
        }

        if( GameUtils.randomInt( 100 ) <= positionBonus ) {// 命中
            defender.active = true;
        } else {// 未命中
            defender.active = false;
        }

    }

    private static int applySkillBonus( BattleUnit user ) {
        int modifier = 0;

        BattleUnit unit = null;
        for( int i = 0; i < GameScreen.current.unitViews.size(); i++ ) {
            if( Math.abs( user.tileX - ( unit = ( BattleUnit ) GameScreen.current.unitViews.elementAt( i ) ).tileX ) + Math.abs( user.tileY - unit.tileY ) <= 3 ) {
                if( user.team == unit.team ) {
                    for( int j = 0; j < unit.unit.traits.size() && !unit.unit.traits.elementAt( j ).equals( RoleTemplate.traitNames[5] ); j++ );
                    
                }
                if( user.team == unit.team ) {
                    for( int j = 0; j < unit.unit.traits.size() && !unit.unit.traits.elementAt( j ).equals( RoleTemplate.traitNames[9] ); j++ );
                    
                }
            }
        }

        return modifier;
    }

    /**
     * Sets defense.blocking by rolling against a block chance, and records in sawThrough whether
     * the trait bonus applied.
     */
    private static void rollEvade( BattleUnit offense, BattleUnit defense ) {
        // Example: armor 12, defender magic power 10, offense weapon damage 6 and offense magic
        // power 12 give (12 + 10 - 6 + 12) / 4 = 7.
        int chance = defense.unit.weapon.armor + defense.unit.getMagicPower() - offense.unit.weapon.damage + offense.unit.getMagicPower();
        chance /= 4;
        // Reset on every roll so a true value from an earlier attack never carries over.
        defense.unit.sawThrough = false;

        boolean evade = false;
        // Each trait entry that matches trait name 2 gets its own 20 percent roll, and the loop
        // stops at the first success.
        for( int i = 0; i < defense.unit.traits.size(); i++ ) {
            if( defense.unit.traits.elementAt( i ).equals( RoleTemplate.traitNames[2] ) && GameUtils.randomInt( 100 ) < 20 ) {
                evade = true;
                break;
            }
        }
        if( evade ) {
            // The +20 and the sawThrough flag apply only when the counter type is not 0. With the
            // example above, chance becomes 27.
            if( getCounterType( offense.directionTo( defense.tileX, defense.tileY ), defense.direction ) != 0 ) {
                defense.unit.sawThrough = true;
                chance += 20;
            }
        }

        defense.blocking = (GameUtils.randomInt( 100 ) <= chance);
    }
}
