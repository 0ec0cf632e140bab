/**
 * Moves one road object through a state machine in update: state 0 sets its hit box and lane by
 * r_type and passes to state 1, state 1 moves it on every call, state 2 keeps it disabled, and
 * state 3 flies types 1 and 4 off screen. In state 1 r_energy acts as distance, starting at 500
 * and falling as the player drives. update turns it into r_y with a perspective formula, into r_x
 * through the road row under the sprite and r_lanePercent, and into r_frame through
 * r_energy_levels. Only type 5 can be pushed by hits, crash off the road and gain distance again.
 * computeAngle reverses the r_x step.
 */
public class Racer {
    /**
     * Static, so every Racer reads the canvas given to the most recently constructed one.
     */
    private static RaceCanvas game;
    
    // energy thresholds that select the sprite frame (size)
    private static int [] r_energy_levels = {25,95,160,360};
    
    /**
     * 0 sets up by type, 1 moves each call, 2 is inactive, 3 flies types 1 and 4 off screen; other
     * values do nothing in update.
     */
    public short r_state;
    public int r_frame;
    /**
     * Selects hit box and behaviour: 5 has its own drift and crash branch, 0 and 6 survive past
     * energy 0 while game.bonusCounter is non-zero, 1 to 4 die at energy 0, and 1 and 4 have a
     * fly-off state.
     */
    public short r_type;
    /**
     * In state 0 it becomes the starting r_lanePercent, remapped for type 3.
     */
    public int r_angle;
    public int r_offset_x;
    public int r_x, r_y; // display position in x, y
    public int r_inAir;
    public int r_jumpState;
    /**
     * Lateral push in lane percent per call for type 5, clamped to -10..10 before it is added to
     * r_lanePercent.
     */
    public int r_drift;
    public int r_inExplosion;
    public int r_lanePercent; // position across the road in percent
    public int r_prev_xpos;
    
    /**
     * Acts as distance: 500 at start and as the upper clamp, 0 at the bottom of the road; state 1
     * clamps it to 0..500 and derives r_y and r_frame from it.
     */
    public int r_energy;
    /**
     * Per-call energy change for type 5, player speed minus 30, so below speed 30 it is negative
     * and r_energy grows.
     */
    private int r_energy_loss;
    public int r_crash;
    /**
     * Added straight to r_y after the perspective formula.
     */
    public int r_offset_y;
    private short r_level_max;
    /**
     * Call counter for type 5 only; its parity paces the crash animation.
     */
    private short r_level_cpt;
    private short r_y_down;
    
    public int r_hitWidth;
    
    public int r_hitHeight;
    
    /**
     * Crash animation step 0..5; each step also speeds the downward slide.
     */
    public int r_b_explode;
    
    public boolean crash;
    
    public boolean grounded;
    
    public int r_rowLevel;
    
    public short r_lastGate;
    
    /**
     * Set to 1 the first time a crash animation ends; the disabling step in update runs only while
     * it is 0.
     */
    private short slide_cnt;
    
    /**
     * In state 1 update sets it from r_energy being below 500.
     */
    public boolean r_enable=false;

    private boolean is_jumping;
    private short r_anim_loopcount;
    private short r_anim_loopcount2;
    public short lap;
    public short isHit;
    /**
     * Static, so one push countdown is shared by every type 5 Racer; it counts down only once
     * r_drift is back to 0.
     */
    static short pushWait;
    
    boolean finished;
    
    /**
     * Starts in state 2, so the object stays inactive until r_state is set to 0.
     */
    Racer(RaceCanvas game_canvas) {
        game=game_canvas;
        r_state=2;
    }
    
    /**
     * This is the inverse of the r_x formula in update. With rowLeft 20, width 80, player lateralPos 64
     * and skidShift 0, xpos 60 gives (60-20)*100/80 = 50.
     */
    void computeAngle (int xpos) {
        // Maps r_y into row coordinates; r_y 100 gives 100*2/5+71 = 111.
        int y_pos=(((short)r_y)*2)/5+71;
    
        // Rows start at the horizon, rowY[0]+63+25-horizonShift; anything above it is held on the
        // first row.
        if (y_pos<(game.rowY[0]+63+25-game.horizonShift)) {
            y_pos=game.rowY[0]+63+25-game.horizonShift;
        }
        
        // Adds half the height of bitmap r_frame+17 so the row used is the one under the sprite's
        // middle; with the horizon at 108, a height of 10 and y_pos 111, index is 111+5-108 = 8.
        int index=(short)(  y_pos
            +(short) (SpriteLoader.bitmapInfo[(r_frame+17)*3+1]/2)
                -(game.rowY[0]+63+25-game.horizonShift));

        if (index<0) {
            index=0;
        }

        // Keeps index inside rowY; rowLeft and rowWidth are read with the same index.
        if (index >= game.rowY.length) {
            index = game.rowY.length - 1;
        }
        
        // rowWidth at the chosen row must be non-zero.
        r_lanePercent = ((xpos+RaceCanvas.skidShift-game.rowLeft[index]-(64-game.player.lateralPos))*100/game.rowWidth [index]);
        
    }

    /**
     * Advances this object by one step of its state machine; in state 1 it ends by rewriting r_x,
     * r_y, r_frame and r_enable unless an earlier return skips those steps.
     */
    void update () {
        // Kept before r_x is recomputed, so the last move can be compared.
        r_prev_xpos=r_x;
        switch (r_state) {
            case 0: // start
            
                // Types differ only in hit box and first frame, except type 5, which also resets
                // every per-race field including crash, push and finish flags.
                switch (r_type) {
                    case 0:
                        r_frame = 4;
                        r_jumpState = 0;
                        r_hitWidth = 159;
                        r_hitHeight = 10;
                        break;
                    
                    case 1:
                        r_frame = 4;
                        r_jumpState = 0;
                        r_hitWidth = 14;
                        r_hitHeight = 6;
                        break;
                    
                    case 3:
                        r_frame = 4;
                        r_jumpState = 0;
                        r_hitWidth = 14;
                        r_hitHeight = 6;
                        break;
                    
                    case 4:
                        r_frame = 4;
                        r_jumpState = 0;
                        r_hitWidth = 14;
                        r_hitHeight = 6;
                        break;

                    case 5:
                        System.gc();
                        r_frame = 4;
                        r_rowLevel = 0;
                        r_b_explode = 0;
                        r_drift = 0;
                        r_hitWidth = 17;
                        r_hitHeight = 7;
                        r_lastGate = 0;
                        r_jumpState = 25;
                        r_crash = 0;
                        r_energy_loss = 25;
                        grounded = false;
                        r_offset_y = 0;
                        lap = 58;
                        isHit = 0;
                        is_jumping = false;
                        r_anim_loopcount = 0;
                        r_enable = true;
                        r_anim_loopcount2 = 0;
                        r_inExplosion = 0;
                        finished = false;
                        break;
                    
                    case 6:
                        r_hitWidth = 22;
                        r_hitHeight = 1;
                        r_offset_y = 0;
                        break;

                    default:
                        break;
                }
                
                // Common to all types: the object appears at full distance with no offset.
                r_offset_y=0;
                r_energy=500;
                r_inAir=0;
                // Type 3 remaps its lane: r_angle -10 becomes 10, 0 becomes 60, 10 becomes 100;
                // every other type keeps r_angle.
                r_lanePercent=r_angle;
                if(r_type==3) {
                    
                    switch (r_angle)
                    {
                    case -10:
                        r_lanePercent += 20;
                        break;
                    
                    case 0:
                        r_lanePercent = 60;
                        break;
                    
                    case 10:
                        r_lanePercent = 10 * r_angle;
                        break;

                    default:
                        break;
                    }
                }
                
                r_y_down=0;
                r_level_max=14;
                r_level_cpt=1;
                crash=false;
                // Setup runs once; the next call moves the object.
                r_state=1;
                break;
                
            case 1:
                // Row level comes from the r_y of the previous call, before r_y is recomputed
                // below.
                r_rowLevel=RaceCanvas.mapLevelIndex(r_y);
                if (r_type>0 && r_type<5) {
                    // Distance falls by half the player's speed; speed 40 takes 20 per call, so
                    // from 500 the object is gone after 25 calls.
                    r_energy-=game.player.speed/2;
                    if (r_energy<=0) {
                        r_state=2;
                        r_enable=false;
                        return;
                    }
                    
                }
                else if (r_type==5) {
                    r_level_cpt++;
                    // Speed 50 gives a loss of 20, closing the gap by 20 per call; speed 10 gives
                    // -20 and the object pulls away by 20.
                    r_energy_loss=game.player.speed-30;
                    // Energy exactly 0 means level with the player; the clamp to 0 below makes a
                    // closing object stop there.
                    if (r_energy==0 && !crash) {
                        if (r_lanePercent>5 && r_lanePercent<95) {
                            // No hit this call when hitKind is neither 5 nor 6, or when the
                            // player's vertSpeed is negative; && binds tighter, so a negative
                            // vertSpeed overrides any hitKind.
                            if (game.hitKind!=5 && game.hitKind!=6
                                || game.player.vertSpeed<0) {
                                // While a push is pending, r_drift decays by 3 toward 0 and
                                // pushWait only counts once it reaches 0; drift 9 takes three
                                // calls, then ten more.
                                if (pushWait!=0) {
                                    // slide back to a stop before counting down
                                    if (r_drift!=0) {
                                        if (r_drift>0) {
                                            r_drift-=3;
                                            if (r_drift<0) {
                                                r_drift=0;
                                            }
                                        }
                                        else if (r_drift<0) {
                                            r_drift+=3;
                                            if (r_drift>0) {
                                                r_drift=0;
                                            }
                                        }
                                    }
                                    if (r_drift==0) {
                                        pushWait--;
                                    }
                                }
                                else if (!game.player.sliding && !game.bonusFlag) {
                                    // Without a push, drift steers toward screen column 64: an
                                    // object right of it gets drift -3, which lowers r_lanePercent
                                    // and so r_x.
                                    if (64<r_x) {
                                        r_drift-=3;
                                    }
                                    else {
                                        r_drift+=3;
                                    }
                                }
                                if (r_lanePercent<5 || r_lanePercent>95) {
                                    r_drift=0;
                                }
                            }
                            else {
                                // A hit by hitKind 5 or 6: the player's slideSpeed takes 45
                                // percent of this object's drift, at least 5.
                                r_crash=1;
                                game.player.slideSpeed=(short)Math.abs(
                                        (r_drift*45)/100);
                                if (game.player.slideSpeed<5) {
                                    game.player.slideSpeed=5;
                                }
                                // The object's own drift takes 45 percent of the player's
                                // r_speed_hor, at least 7; r_speed_hor 20 gives 900/100 = 9.
                                // hitKind 5 turns the object's drift negative, otherwise the
                                // player's slide is turned negative instead.
                                if (!game.bonusFlag) {
                                    r_drift=Math.abs(
                                            (game.player.r_speed_hor*45)/100);
                                    if (r_drift<7) {
                                        r_drift=7;
                                    }
                                    if (game.hitKind==5)
                                        r_drift=-r_drift;
                                    else
                                        game.player.slideSpeed=(short)-game.player.slideSpeed;
                                    
                                    // Ten calls of pause once the drift has decayed.
                                    pushWait=10;
                                }
                                else {
                                    // With bonusFlag the object is not pushed and no pause
                                    // follows.
                                    r_drift=0;
                                    if (game.hitKind==6)
                                        game.player.slideSpeed=(short)-game.player.slideSpeed;
                                    pushWait=0;
                                }
                            }
                            
                            // The clamp keeps one call's move within 10 percent.
                            if (r_drift<-10)
                                r_drift=-10;
                            if (r_drift>10)
                                r_drift=10;
                            
                            // Drift is stored but not applied during bonus or nitro.
                            if (!game.bonusFlag && !RaceCanvas.nitroActive)
                                r_lanePercent+=r_drift;
                        }
                        else if (game.bonusFlag) {
                            // Off the road with bonusFlag the object is held at the nearer edge
                            // instead of crashing.
                            if (r_lanePercent<=5) {
                                r_lanePercent=5;
                            }
                            else {
                                r_lanePercent=95;
                            }
                        }
                        else if (!crash) {
                            // off the road: crash
                            if (RaceCanvas.vibraMode==1) {
                                RaceCanvas.vibrate(20);
                            }
                            // Starts the crash animation handled further down; the return skips
                            // the position update for this call.
                            crash=true;
                            r_b_explode=0;
                            // Counts each crash once, since crash is set here and this branch
                            // needs it false.
                            RaceCanvas.kills++;
                            if (game.raceType==2) {
                                RaceCanvas.resetBomb();
                            }
                            return;
                        }
                        // Level with the player, the gap only changes when the player stops: loss
                        // is then -30 and r_energy rises to 30.
                        if (game.player.speed==0) {
                            r_energy-=r_energy_loss;
                        }
                    }
                    else {
                        // Away from level, or while crashed, the gap changes by r_energy_loss on
                        // every call.
                        r_energy-=r_energy_loss;
                    }
                }
                else if (r_type==0 || r_type==6) {
                    // Types 0 and 6 keep running past energy 0 while bonusCounter is non-zero.
                    r_energy-=game.player.speed/2;
                    if (r_energy<=0 && game.bonusCounter==0) {
                        r_state=2;
                        r_enable=false;
                        return;
                    }
                }
                    
                if (r_energy > 500) {
                    r_energy = 500;
                }
                
                if (r_energy<0) {
                    r_energy=0;
                }
                
                // Under nitro, a type 5 object about level with the player is hit when it is no
                // more than 7 above playerY and less than 25 to the side: the player loses 30
                // speed, the object rises 3 and its lane is re-read from r_x; otherwise it sinks 5
                // per call.
                if (r_energy<=10 && RaceCanvas.nitroActive && r_type==5
                    && game.bonusCounter<=0 && !crash) {
                    int dy=r_y-game.player.playerY;
                    int dx=Math.abs(r_x-game.player.lateralPos);
                    if (dy>=-7 && dx<25) {
                        game.player.speed-=30;
                        r_offset_y-=3;
                        computeAngle(r_x);
                    }
                    else
                        r_offset_y+=5;
                }
              
                // Near the player while vertSpeed is negative, the object sinks 7 per call.
                if (r_energy<=20 && r_type==5 && game.player.vertSpeed<0 && !crash) {
                    r_offset_y+=7;
                }
               
                {
                    // ii is the height from the horizon to the bottom row 128. With rowY[0] 40
                    // and offset 25, ii is 88. Energy 0 then gives r_y 128, and type 5 at 500
                    // gives 40+88*100/600 = 54.
                    int ii = 128;
                    ii-=(game.rowY[0]+25-game.horizonShift);
                
                // compute next y position
                    if (r_type!=5)
                        r_y=128-ii
                            -(25-game.horizonShift)/2
                        +(50*ii/(50+r_energy))+r_offset_y;
                    else
                    {
                        // Type 5 uses 100 instead of 50, so it sits lower at the same distance:
                        // with ii 88 and energy 500 the term is 8800/600 = 14, against 4400/550 =
                        // 8 for other types.
                        r_y=128-ii
                            -(25-game.horizonShift)/2
                        +(100*ii/(100+r_energy))+r_offset_y;
                            
                    }
                }
                
                // && binds tighter than ||: reaching row 128 always finishes, leaving the screen
                // sideways does only under nitro.
                if (r_y >= 128 || (r_x <= 0 || r_x >= 128) && RaceCanvas.nitroActive)
                	finished= true;
                    
                // Held on the bottom row; the crash slide below may still move it further.
                if (r_y > 128) {
                    r_y=128;
                }
                
                // compute display position
                int index = ((short)r_y)*2/5+71;
                    
                // Same row lookup as computeAngle, so the two stay inverse.
                if (index<game.rowY[0]+63+25-game.horizonShift) index=game.rowY[0]+63+25-game.horizonShift;
                
                index=(short)(index
                    +(short) (SpriteLoader.bitmapInfo[(r_frame+17)*3+1]/2)
                        -(game.rowY[0]+63+25-game.horizonShift));

                
                if (index<0) {
                    index=0;
                }
                
                if (index>=game.rowY.length) {
                    index=game.rowY.length-1;
                }
                
                // Row 0 is replaced by row 2 while scrollOffset is at most 600.
                if (index==0 && game.scrollOffset<=600) index=2;
                
                // A crashed object slides down r_b_explode*speed/5 per call; at speed 50 and step
                // 3 that is 30. The step grows on even r_level_cpt, so every second call, up to 5.
                if (crash) {
                    r_y+=r_b_explode*(game.player.speed/5);
                    if (r_b_explode<5 && r_level_cpt%2==0) {
                        r_b_explode++;
                        
                    }
                    else if (r_b_explode>=5) {
                        // At step 5 the first time, the object is disabled and set to state 2;
                        // finished is set every time.
                        if (slide_cnt==0) {
                            slide_cnt=1;
                            r_enable=false;
                            crash=false;
                            r_state=2;
                        }
                        finished=true;
                    }
                }
                
                // With rowLeft 20, width 80, r_lanePercent 50, player lateralPos 64 and skidShift
                // 0, r_x is 60.
                r_x=game.rowLeft[index]+ (game.rowWidth[index]*r_lanePercent)/100
                    +(64-game.player.lateralPos)
                -RaceCanvas.skidShift;
                    
                // Once viewBlend passes 1200, view 0 draws 30 percent smaller and view 2 draws 20
                // percent larger. For example, energy 100 becomes 70, which is frame 1.
                int r_s = r_energy;
                
                if( game.targetView==0 )
                    if( game.viewBlend > 1200) r_s -= (r_energy*30)/100;
                if( game.targetView==2 )
                    if( game.viewBlend > 1200) r_s += (r_energy*20)/100;
                    
                // Counts the thresholds r_s reaches: r_s 200 passes 25, 95 and 160, giving frame
                // 3; below 25 gives 0 and 360 or more gives 4.
                for(r_frame=0;
                r_frame<r_energy_levels.length
                 && r_s>=r_energy_levels[r_frame];r_frame++) {}
                
                // Hidden at 500, so a freshly started object stays invisible until it has lost
                // some energy, and a type 5 object pulling away vanishes once clamped back to 500.
                r_enable=r_energy<500;
                break;

            case 2: // dead
                r_enable=false;
                break;
            
            case 3:
                // Types 1 and 4 move 8 pixels sideways and 12 up per call, right for 1 and left
                // for 4, and die once past the side limit or above -63.
                if (r_type==1) {
                    r_x+=8;
                    r_y-=12;
                    if (r_x>120 || r_y<-63) {
                        r_state=2;
                    }
                }
                else if(r_type==4)
                {
                        r_x-=8;
                        r_y-=12;
                        if (r_x<8 || r_y<-63) {
                            r_state=2;
                        }
                }
                break;

            default:
                break;
        }
    
    }

}
