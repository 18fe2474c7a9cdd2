package core;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

import unnamed.RoleTemplate;
import unnamed.PlayerCharacter;
import unnamed.Skill;

/**
 * Resolves one action. It computes hit, evade and damage for each target, then an optional
 * adjacent counterattack against the acting unit.
 */
public final class CombatResolver {

    /**
     * This is the unit counterattacking in the current resolution, or null. computeHitRate and
     * computeDamage compare the attacker against it to apply the counter modifiers of 70 and 100.
     */
    public BattleUnit activeUnit;

    /**
     * terrain is the skill being used. The steps run in this order: computeHitRate sets power and
     * active, rollEvade sets counterAttacker, then computeDamage sets damage.
     */
    public final void processTurn( BattleUnit unit2, Vector targets, Skill terrain ) {
        // 计算命中、闪避与伤害
        for( int i = ( ( Vector ) targets ).size() - 1; i >= 0; i-- ) {
            BattleUnit unit1 = ( BattleUnit ) ( ( Vector ) targets ).elementAt( i );
            unit1.selected = false;
            computeHitRate( unit2, unit1, terrain );
            rollEvade( unit2, unit1 );
            computeDamage( unit2, unit1, terrain );
        }

        // 加持或补血
        if( terrain.type == 0 || terrain.kind == 1 || terrain.kind == 4 || terrain.kind == 2 || terrain.kind == 5 ) {
            for( int i = ( ( Vector ) targets ).size() - 1; i >= 0; i-- ) {
                BattleUnit unit = ( BattleUnit ) ( ( Vector ) targets ).elementAt( i );
                unit.damage = 0;
                unit.power = 100;
                unit.active = true;
                unit.counterAttacker = false;
            }
        }

        // Magic skills with effect type 0 or 3 never leave counterAttacker set on a target.
        if( terrain.rank == 1 && ( terrain.kind == 0 || terrain.kind == 3 ) ) {
            for( int i = ( ( Vector ) targets ).size() - 1; i >= 0; i-- ) {
                BattleUnit unit = ( BattleUnit ) ( ( Vector ) targets ).elementAt( i );
                unit.counterAttacker = false;
            }
        }

        // 攻防类型
        setTurnFlags( terrain, targets );

        // 近攻反击
        this.activeUnit = null;
        // A counter is possible only when the attacker used its own home skill and its status is
        // not 1.
        if( terrain.equals( unit2.homeTerrain ) && unit2.unit.stats.type != 1 ) {
            for( int i = ( ( Vector ) targets ).size() - 1; i >= 0; i-- ) {
                BattleUnit unit1 = ( BattleUnit ) ( ( Vector ) targets ).elementAt( i );

                if( unit1.unit.stats.type == 1 ) {// 无战斗能力
                    continue;
                }
                BattleUnit target = unit1;
                BattleUnit attacker = unit2;

                boolean nearby;
                // A target that cannot act is forced to a hit with power 100, and it does not
                // counter.
                if( !target.canAct() ) {// 无法行动
                    target.active = true;
                    target.counterAttacker = false;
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

                // The target's own home skill must also be able to reach the attacker.
                if( nearby && unit1.homeTerrain.getTarget().isInRange( unit1.tileX, unit1.tileY, unit2.tileX, unit2.tileY, GameScreen.current.battlefield, unit1.unit.stats.getRange() ) ) {

                    // Every qualifying target writes its counter results onto unit2. Because the
                    // loop runs backwards, unit2 and activeUnit end with the lowest-index
                    // counterattacker, the only one left marked for the preview.
                    if( this.activeUnit != null ) this.activeUnit.selected = false;
                    this.activeUnit = unit1;
                    this.activeUnit.selected = true;// 近身反击

                    computeHitRate( this.activeUnit, unit2, this.activeUnit.homeTerrain );
                    rollEvade( this.activeUnit, unit2 );
                    computeDamage( this.activeUnit, unit2, this.activeUnit.homeTerrain );


                    Vector defenders = new Vector();
                    defenders.addElement( unit2 );
                    setTurnFlags( unit1.homeTerrain, defenders );
                }
            }
        }

    }

    /**
     * Effect types 2 and 5 set attackSide 0 and damage to skill.power. Every other type only sets
     * attackSide 1.
     */
    private static void setTurnFlags( Skill skill, Vector units ) {
        if( skill.kind == 2 || skill.kind == 5 ) { // heal
            for( int i = units.size() - 1; i >= 0; i-- ) {
                BattleUnit unit = ( BattleUnit ) units.elementAt( i );
                unit.attackSide = 0;
                unit.damage = skill.power;
            }
        } else {
            for( int i = units.size() - 1; i >= 0; i-- ) {
                BattleUnit unit = ( BattleUnit ) units.elementAt( i );
                unit.attackSide = 1;
            }
        }
    }

    /**
     * This blocks in a render loop until key -5 (keep the current choice) or key -7 (cancel) is
     * pressed. targets must be non-empty, because elementAt(index) starts at 0.
     */
    public final boolean showBattleChoice( int x, int y, BattleUnit unit1, Vector targets ) {
        Sprite battleIcon = GameUtils.loadSprite( "/images/title/att_def.png", 2, 1 );
        Sprite numberIcon = GameUtils.loadSprite( "/images/title/att_hit.png", 2, 1 );
        Sprite buttonIcon = GameUtils.loadSprite( "/images/title/ok_cancel.png", 4, 1 );

        int index = 0;
        boolean confirmed = true;

        GameScreen.current.battlefield.showStatus = false;
        GameScreen.current.context.clearKeyResult();

        for( ;; ) {
            GameScreen.current.renderFrame();
            // 背景
            MenuPainter.drawFrame( MenuPainter.menuBox, x, y, 176, 67 );

            // index is clamped to 0..size-1 by the key handling below.
            BattleUnit unit2 = ( BattleUnit ) targets.elementAt( index );

            // 自己技能显示
            drawFrameAt( battleIcon, 0, x + 5, y + 5 );

            unit1.sprite.setPosition( x, 68 );
            unit1.sprite.paint( GameScreen.current.graphics );

            GameScreen.current.drawBar( 0, x + 22, y + 6, unit1.unit.getHp(), unit1.unit.getMaxHp() );
            MenuPainter.drawNumber( GameScreen.current.numberSprite, unit1.unit.getHp(), x + 38, y + 5 );
            MenuPainter.drawNumber( GameScreen.current.numberSprite, unit1.unit.getMaxHp(), x + 67, y + 5 );

            drawFrame( numberIcon, 0, x + 39, y + 23 );
            MenuPainter.drawNumber( GameScreen.current.numberSprite, unit2.damage, x + 77, y + 26 );

            drawFrame( numberIcon, 1, x + 39, y + 36 );
            MenuPainter.drawNumber( GameScreen.current.numberSprite, unit2.power, x + 77, y + 39 );

            // 对方技能显示
            drawFrameAt( battleIcon, 1, x + 161, y + 5 );

            unit2.sprite.setPosition( x + 136, 68 );
            unit2.sprite.paint( GameScreen.current.graphics );

            GameScreen.current.drawBar( 0, x + 101, y + 6, unit2.unit.getHp(), unit2.unit.getMaxHp() );
            MenuPainter.drawNumber( GameScreen.current.numberSprite, unit2.unit.getHp(), x + 117, y + 5 );
            MenuPainter.drawNumber( GameScreen.current.numberSprite, unit2.unit.getMaxHp(), x + 146, y + 5 );

            // The counter preview appears only for a target marked as counterattacker in
            // processTurn.
            if( unit2.selected ) {
                drawFrame( numberIcon, 0, x + 92, y + 23 );
                MenuPainter.drawNumber( GameScreen.current.numberSprite, unit1.damage, x + 130, y + 26 );

                drawFrame( numberIcon, 1, x + 92, y + 36 );
                MenuPainter.drawNumber( GameScreen.current.numberSprite, unit1.power, x + 130, y + 39 );
            }

            MenuPainter.drawOkCancel( buttonIcon, y + 67 + 2, confirmed );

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

            // Key codes 49, 55 and 51 are the number keys 1, 7 and 3, and they act only when
            // isPirated is set. Key 1 forces hits with no counter, key 7 forces hits with a
            // counter, and key 3 forces misses with power 0.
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
                case 49:
                    if( MainCanvas.isPirated ) {
                        for( int i = ( ( Vector ) targets ).size() - 1; i >= 0; i-- ) {
                            BattleUnit unit = ( BattleUnit ) ( ( Vector ) targets ).elementAt( i );
                            unit.power = 100;
                            unit.active = true;
                            unit.counterAttacker = false;
                        }
                    }
                    continue;
                case 55:
                    if( MainCanvas.isPirated ) {
                        for( int i = ( ( Vector ) targets ).size() - 1; i >= 0; i-- ) {
                            BattleUnit unit = ( BattleUnit ) ( ( Vector ) targets ).elementAt( i );
                            unit.power = 100;
                            unit.active = true;
                            unit.counterAttacker = true;
                        }
                    }
                    continue;
                case 51:
                    if( MainCanvas.isPirated ) {
                        for( int i = ( ( Vector ) targets ).size() - 1; i >= 0; i-- ) {
                            BattleUnit unit = ( BattleUnit ) ( ( Vector ) targets ).elementAt( i );
                            unit.power = 0;
                            unit.active = false;
                        }
                    }
                    continue;
                // Keys -3 and -4 only switch the highlighted button. They do not leave the loop.
                case -3:
                    confirmed = true;
                    continue;
                case -4:
                    confirmed = false;
                    continue;
                case -7:
                    confirmed = false;
                    break;
                case -5:
                    break;
                default:
                    continue;
            }
            // This restores the status display that was hidden on entry.
            GameScreen.current.battlefield.showStatus = true;
            return confirmed;
        }
    }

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
     * Each "/" truncates, and the evaluation order is fixed left to right, so reordering the terms
     * changes results. powerDefense must be nonzero for damage types 0 and 1. Any other damage
     * type leaves defender.damage unchanged.
     */
    private void computeDamage( BattleUnit unit2, BattleUnit unit3, Skill skill1 ) {
        BattleUnit attacker = unit2;
        BattleUnit defender = unit3;
        Skill skill = skill1;
        int skillPower;

        if( skill.rank == 0 ) {// physical
            skillPower = attacker.unit.getAttack() + attacker.unit.stats.damage + skill.power + attacker.unit.getMagicPower();
        } else if( skill.rank == 1 ) {// magical
            skillPower = attacker.unit.getDefense() + attacker.unit.stats.accuracy + attacker.unit.getElementValue();
        } else {
            skillPower = 0;
        }

        int powerDefense;
        // 组合防御
        if( skill.rank == 0 ) {// physical
            powerDefense = defender.unit.getAttack() + defender.unit.stats.armor + defender.unit.getMagicPower();
        } else if( skill.rank == 1 ) {// magical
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
            powerDefense = defender.unit.getDefense() + defender.unit.stats.critical + defender.unit.getElementValue() + resistance;
        } else {
            powerDefense = 0;
        }

        if( skill.rank == 0 ) {
            // 地势、关系与距离
            int damage = skillPower * skillPower / powerDefense * ( 100 + 10 * ( attacker.tileHeight - unit3.tileHeight ) ) * getTypeAffinity( attacker.unit, unit3.unit ) / 10000 * getDistancePenalty( attacker, unit3 );
            int directionMod;
            if( attacker.equals( this.activeUnit ) ) {// 反击
                directionMod = 100;
            } else {
                BattleUnit defender1 = unit3;
                BattleUnit attacker1 = attacker;
                switch( getCounterType( attacker.directionTo( ( int ) defender1.tileX, ( int ) defender1.tileY ), defender1.direction ) ) {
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

            // With directionMod 120: 10450*120/10000 = 125. An equal unitClass then leaves 125.
            damage = damage * directionMod / 10000;
            unit3.damage = damage * ( 100 + ( attacker.unit.unitClass - unit3.unit.unitClass ) * 15 ) / 100;// 等级
        } else if( skill.rank == 1 ) {
            // Worked example: skillPower 40 and defense 20 give 80, plus skill power 30 makes 110.
            // Same-element affinity 80 then gives 88.
            unit3.damage = ( ( skillPower * skillPower / powerDefense ) + skill.power ) * getTypeAffinity( attacker.unit, unit3.unit ) / 100;
        }
    }

    /**
     * A difference of -1 or 2 (0 on 1, 1 on 2, 2 on 0) gives 100, the same element gives 80, and
     * anything else gives 60.
     */
    private static int getTypeAffinity( PlayerCharacter unit2, PlayerCharacter unit3 ) {
        byte attacker = unit2.getElementType();
        byte defender = unit3.getElementType();

        if( attacker - defender == -1 || attacker - defender == 2 ) {
            return 100;
        } else
        if( attacker - defender == 0 ) {
            return 80;
        } else {
            return 60;
        }
    }

    private int getDistancePenalty( BattleUnit unit2, BattleUnit unit3 ) {
        // This drops 5 per tile of Manhattan distance: 95 when adjacent, 0 at 20 tiles, and
        // negative beyond that.
        return 100 - ( Math.abs( unit2.tileX - unit3.tileX ) + Math.abs( unit2.tileY - unit3.tileY ) ) * 5;
    }

    /**
     * Returns 0 for the pairs 3/2, 2/3, 0/1 and 1/0, and 2 when both directions are equal. Other
     * values on a known defense direction give 1. An unknown defense direction gives 0.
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
     * The divisor speed + evasionBonus must be nonzero. A unitClass outside 0..2 makes potential
     * 0.
     */
    private void computeHitRate( BattleUnit unit2, BattleUnit unit3, Skill skill ) {
        int hitRate;	// 命中
        int potentialBase;
        int counterMod;
        int potential;
        int positionBonus;
        int result;

        // compute potential
        potentialBase = unit2.unit.stats.stun + unit2.unit.getMagicPower() + 20;
        potential = ( potentialBase * potentialBase ) / ( unit3.unit.getSpeed() + unit3.unit.stats.knockback );
        switch( unit3.unit.unitClass ) {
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

        // Worked example: a base of 40 squared is 1600, /40 gives 40, and class 2 makes 4000. At
        // equal elevation that gives 40.
        hitRate = ( potential * ( 100 + 10 * ( unit2.tileHeight - unit3.tileHeight ) ) ) / 10000;

        if( unit2.equals( this.activeUnit ) ) {
            counterMod = 70;
        } else {
            BattleUnit defender = unit3;
            BattleUnit attacker = unit2;
            switch( getCounterType( unit2.directionTo( ( int ) defender.tileX, ( int ) defender.tileY ), defender.direction ) ) {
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

        // Continuing the example with counterMod 100 and adjacent distance 95: 40*100*95/10000 =
        // 38.
        result = hitRate * counterMod * getDistancePenalty( unit2, unit3 ) / 10000;

        positionBonus = result + skill.range + applySkillBonus( unit2 ) - applySkillBonus( unit3 );
        unit3.power = positionBonus;

        // Only the stored power is clamped to 0..100. The hit roll below uses the unclamped
        // positionBonus.
        if( unit3.power < 0 ) {
            unit3.power = 0;
        } else if( unit3.power > 100 ) {
            unit3.power = 100;
        }

        if( GameUtils.randomInt( 100 ) <= positionBonus ) {// 命中
            unit3.active = true;
        } else {// 未命中
            unit3.active = false;
        }

    }

    private static int applySkillBonus( BattleUnit user ) {
        int modifier = 0;

        BattleUnit unit = null;
        for( int i = 0; i < GameScreen.current.unitViews.size(); i++ ) {
            if( Math.abs( user.tileX - ( unit = ( BattleUnit ) GameScreen.current.unitViews.elementAt( i ) ).tileX ) + Math.abs( user.tileY - unit.tileY ) <= 3 ) {
                if( user.team == unit.team ) {
                    for( int j = 0; j < unit.unit.traits.size() && !unit.unit.traits.elementAt( j ).equals( RoleTemplate.statusNames[5] ); j++ );
                    
                }
                if( user.team == unit.team ) {
                    for( int j = 0; j < unit.unit.traits.size() && !unit.unit.traits.elementAt( j ).equals( RoleTemplate.statusNames[9] ); j++ );
                    
                }
            }
        }

        return modifier;
    }

    private static void rollEvade( BattleUnit offense, BattleUnit defense ) {
        // The offense magic power is added here, not subtracted. For example, 30 + 10 - 20 + 10 =
        // 30, and /4 gives 7.
        int v = defense.unit.stats.armor + defense.unit.getMagicPower() - offense.unit.stats.damage + offense.unit.getMagicPower();
        v /= 4;
        defense.unit.dirty = false;

        boolean evade = false;
        for( int i = 0; i < defense.unit.traits.size(); i++ ) {
            // Each matching trait entry gets its own 20 percent roll, and the first success stops
            // the loop.
            if( defense.unit.traits.elementAt( i ).equals( RoleTemplate.statusNames[2] ) && GameUtils.randomInt( 100 ) < 20 ) {
                evade = true;
                break;
            }
        }
        if( evade ) {
            // The +20 and the dirty flag apply only when the counter type is not 0. With the
            // example above, v becomes 27.
            if( getCounterType( offense.directionTo( ( int ) defense.tileX, ( int ) defense.tileY ), defense.direction ) != 0 ) {
                defense.unit.dirty = true;
                v += 20;
            }
        }

        defense.counterAttacker = (GameUtils.randomInt( 100 ) <= v);
    }
}
