/**
 * The player's car. driveState 0 readies it for a new race and moves to 1, 1 drives it each
 * frame, and 2 plays its explosion and then ends the race as lost.
 */
public class PlayerCar {

    private RaceCanvas game;

    public short driveState;
    public short speed;
    public short maxSpeed;
    private short topSpeed; // maxSpeed of the chosen car without nitro

    public short lateralPos; // place across the road, 64 at the centre
    public short r_speed_hor; // sideways speed while steering
    public short laneOffset; // car frame: 0 straight, 1 turning left, 2 turning right
    public short slideSpeed;
    public boolean sliding;

    public short playerY; // 50 on the ground, less in the air
    public short shadowY;
    public short vertSpeed;
    public boolean grounded;

    public short ready; // 0 on the ground, -1 in the air
    public boolean nitroLocked;
    public boolean updateExtra;
    public short hitRadius;
    public short explosionFrame;

    public short fuel;
    public boolean skidSound;
    public boolean steering;
    public boolean finished;

    PlayerCar(RaceCanvas game_canvas) {
        game=game_canvas;
    }

    void update() {
        switch (driveState) {
            case 0: // start: stopped at the centre, on the ground
                if (game.carType==0) {
                    topSpeed=39;
                }
                else {
                    topSpeed=47;
                }
                maxSpeed=topSpeed;
                speed=0;
                lateralPos=64;
                r_speed_hor=0;
                laneOffset=0;
                slideSpeed=0;
                sliding=false;
                playerY=50;
                shadowY=56;
                vertSpeed=0;
                grounded=true;
                ready=0;
                nitroLocked=false;
                updateExtra=false;
                hitRadius=8;
                explosionFrame=0;
                finished=false;
                driveState=1;
                break;
                
            case 1: // drive
                // There is no throttle: the car speeds up by itself, and the brake stops it.
                if (game.raceStarted) {
                    if (game.braking==1) {
                        speed-=2;
                    }
                    else {
                        speed++;
                    }
                }
                if (!RaceCanvas.nitroActive && !RaceCanvas.nitroCooldown) {
                    maxSpeed=topSpeed;
                }
                if (speed>maxSpeed) {
                    speed=maxSpeed;
                }
                if (speed<0) {
                    speed=0;
                }
                
                r_speed_hor=0;
                laneOffset=0;
                if (speed>0) {
                    if (game.steerLeft==1) {
                        r_speed_hor=(short)-(speed/2);
                        laneOffset=1;
                    }
                    else if (game.steerRight==1) {
                        r_speed_hor=(short)(speed/2);
                        laneOffset=2;
                    }
                }
                
                // A side push throws the car by slideSpeed, which dies away by 1 a frame.
                lateralPos+=r_speed_hor/4+slideSpeed;
                if (slideSpeed>0) {
                    slideSpeed--;
                }
                else if (slideSpeed<0) {
                    slideSpeed++;
                }
                sliding=slideSpeed!=0;
                
                // The car's centre stays on the bottom row of the road.
                if (lateralPos<game.rowLeft[59]+4) {
                    lateralPos=(short)(game.rowLeft[59]+4);
                }
                if (lateralPos>game.rowLeft[59]+game.rowWidth[59]-4) {
                    lateralPos=(short)(game.rowLeft[59]+game.rowWidth[59]-4);
                }
                
                // The ramp reaches the car at rampProgress 14. The car rises at rampX a frame up
                // to rampY above the ground, then falls back.
                if (game.rampProgress==14 && grounded) {
                    grounded=false;
                    vertSpeed=(short)-game.rampX;
                }
                if (!grounded) {
                    playerY+=vertSpeed;
                    if (vertSpeed>=0 || playerY<=50-game.rampY) {
                        vertSpeed++;
                    }
                    if (playerY>=50) {
                        playerY=50;
                        vertSpeed=0;
                        grounded=true;
                    }
                }
                if (grounded) {
                    ready=0;
                }
                else {
                    ready=-1;
                }
                nitroLocked=!grounded;
                updateExtra=speed>topSpeed;
                
                // A bump with the rival (hitKind 5, 6 or 7) hands it the bomb once it has landed
                // on the car.
                if (game.raceType==2 && game.hitKind>=5 && RaceCanvas.bombState==1
                    && RaceCanvas.bombLanded==1 && game.bombCooldown==0) {
                    RaceCanvas.bombState=2;
                    game.bombCooldown=30;
                }
                break;
                
            case 2: // exploded: a frame of explosion every second frame, then the race is lost
                speed=0;
                if (explosionFrame<5) {
                    if (game.frame%2==0) {
                        explosionFrame++;
                    }
                }
                else if (!finished) {
                    finished=true;
                    game.timeLeft=0;
                }
                break;

            default:
                break;
        }
    }
}
