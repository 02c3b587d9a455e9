/*
 * Runs a boss fight. configure sets up one of six boss types with position, action numbers, minion
 * sprites, a 30-sprite death animation and the static sharedHp pool; the game loop then calls
 * update for behaviour and render for drawing. Types 0 and 1 each run their own state machine
 * inside update. Types 2 and 4 are leaders that own a type 3 or 5 partner in subBoss, run
 * updateLeader and update the partner after themselves; the partner runs updatePartner and copies
 * the leader's special attack through the static attackMode. onHit moves any boss into the hurt
 * state and subtracts from sharedHp, and once the pool reaches zero update starts the death
 * sequence, which render plays until bossDefeated is set. loadAnimation must fill bossAnim before
 * configure, since every type builds its sprites from it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Boss actor whose behaviour depends on type 0 to 5, driven by state and action. It manages its
 * minions, a 30-clone death animation, and a static health pool.
 */
public final class Boss extends Character {
   /**
    * Action that type 0 plays after its idle countdown; only type 0 sets it, in configure.
    */
   private byte restAction = 0;
   /**
    * Sprites the boss throws. configure sizes it per type: 4 for type 0, 7 for type 1 and 5 for
    * the others. Only entries with active set are drawn and updated.
    */
   private EffectSprite[] minions;
   /**
    * General tick counter reused per state: idle wait, special-attack wait, and the short waits
    * inside dives and drops. Every test is a post-decrement against zero, so a value of n fires on
    * check n+2.
    */
   private int countdown;
   /**
    * For types 2 to 5, the number of ticks before the walk direction flips; type 1 stores its dash
    * target x here instead.
    */
   private int flipTimer;
   /**
    * For types 2 to 5, the ticks until the next charge; for type 1, the count used to limit dashes
    * before resting, starting at 5.
    */
   private int attackTimer = 5;
   /**
    * Static state of type 1's volley. launchIndex is the next minion to fire and also the count of
    * minions that update. launching marks a volley in progress, and launchDelay holds the ticks
    * until the next shot.
    */
   private static int launchIndex;
   private static boolean launching;
   private static int launchDelay;
   /**
    * Special attack chosen by the leader: 0 none, 1 the diagonal dive (state 22), 2 the drop with
    * a minion spread (state 19). The partner reads it while in state 14.
    */
   private static int attackMode;
   /**
    * Set when the last death clone finishes; configure clears it.
    */
   public static boolean bossDefeated;
   /**
    * Partner boss, created in the constructor for types 2 and 4 only and null otherwise, which the
    * null checks in render rely on.
    */
   public Boss subBoss;
   /**
    * Health shared by leader and partner because it is static; a hit on either lowers it, and both
    * check it for defeat.
    */
   public static int sharedHp;
   /**
    * The two x positions type 0 jumps to when the player is within 100 px of one.
    */
   private static int[] landingX = new int[]{24, 124};
   /**
    * Ticks since death began; clone i starts drawing once this exceeds i.
    */
   private int spawnTick;
   private AnimationSprite[] clones;
   /**
    * Set through onHit and applyDamage for the floating number: heavyHit picks the critical image,
    * damage is the last amount, and hitEffectTimer is the rise offset, where 0 means no number.
    */
   private boolean heavyHit;
   private int hitEffectTimer;
   private int damage;
   /**
    * Vertical offsets for type 0's three-minion throw; each is subtracted from y for minion i.
    */
   private static int[] spreadLeft = new int[]{20, 40, 130};
   private static int[] spreadRight = new int[]{20, 110, 130};
   /**
    * Animation shared by every boss instance and its minions; loadAnimation fills it and
    * releaseAnimation clears it.
    */
   public static Animation bossAnim;


   /**
    * Types 2 and 4 build their partner here. Every boss still needs configure before update or
    * render, because those use the minions and clones built there.
    */
   public Boss(short type) {
      if((this.type = type) == 2) {
         this.subBoss = new Boss((short)3);
      }

      if(type == 4) {
         this.subBoss = new Boss((short)5);
      }

   }

   /**
    * Draws the boss, its minions, the death clones, the partner and the floating damage number at
    * screen coordinates taken from the map scroll. When GameCanvas.isFirstPlay is set, it calls
    * renderFrame instead.
    */
   public final void render(Graphics graphics) {
      this.screenX = this.x - TileMap.scrollX;
      this.screenY = this.y - TileMap.scrollY;
      if(GameCanvas.isFirstPlay) {
         this.renderFrame(graphics);
      } else {
         this.paint(graphics);
         this.paintLayer(graphics, 2);
         if(this.minions != null) {
            for(int i = 0; i < this.minions.length; ++i) {
               if(this.minions[i].active) {
                  this.minions[i].draw(graphics);
               }
            }
         }

         // While defeated, the boss is frozen and each call adds one clone: clone i is drawn from
         // spawnTick i+1 onward, at screenX - 20 and screenY - 100, each plus a random offset.
         // When clone 29, the last to start, finishes, the boss deactivates and sets bossDefeated.
         if(this.defeated) {
            this.frozen = true;
            ++this.spawnTick;
            if(!this.clones[29].finished) {
               for(int i = 0; i < 30; ++i) {
                  if(!this.clones[i].finished && this.spawnTick > i) {
                     this.clones[i].draw(graphics, this.screenX - 20 + Gfx.random(80), this.screenY - 20 + Gfx.random(80) - 80, false);
                  }
               }
            } else {
               this.active = false;
               bossDefeated = true;
            }
         }

         if(this.subBoss != null) {
            this.subBoss.render(graphics);
         }

         // floating damage number above the boss
         if(this.hitEffectTimer != 0) {
            // screenX and screenY are reused here for the number, which is placed height + 10 px
            // above y.
            this.screenX = this.x - TileMap.scrollX;
            this.screenY = this.y - TileMap.scrollY - this.height - 10;
            if(this.heavyHit) {
               Gfx.drawNumber(graphics, GameCanvas.criticalHitImage, this.damage, this.screenX, this.screenY - this.hitEffectTimer, -1, false, 17);
            } else {
               Gfx.drawNumber(graphics, GameCanvas.hurtNumberImage, this.damage, this.screenX, this.screenY - this.hitEffectTimer, -1, false, 17);
            }

            // The timer starts at 1 in applyDamage and grows by 5 per frame, so the number is
            // drawn at rise offsets 1, 6, … 36 (8 frames) and then hidden.
            this.hitEffectTimer += 5;
            if(this.hitEffectTimer > 40) {
               this.hitEffectTimer = 0;
            }
         }
      }

   }

   /**
    * Draw path used while isFirstPlay is set. It draws the current frame with a vertical bob taken
    * from bounceTable indexed by frameCounter, then the minions and the partner. The frame
    * advances only when frozen was false on entry, and a stepCount of zero draws nothing and
    * prints a diagnostic.
    */
   private void renderFrame(Graphics graphics) {
      int drawX = this.x;
      int drawY = this.y + GameCanvas.bounceTable[GameCanvas.frameCounter % GameCanvas.bounceTable.length];
      boolean alreadyDrawn = this.frozen;
      if(this.stepCount != 0) {
         if(this.visible && this.active) {
            Animation.draw(graphics, this.anim.frames, this.anim, this.animFrame, drawX, drawY, this.facingLeft, this.animLayer);
         }

         if(!alreadyDrawn) {
            this.advanceFrame();
         }
      } else {
         System.out.println("异常信息-->可能没有设置动作 ");
      }

      if(this.minions != null) {
         for(int i = 0; i < this.minions.length; ++i) {
            if(this.minions[i].active) {
               this.minions[i].draw(graphics);
            }
         }
      }

      if(this.subBoss != null) {
         this.subBoss.renderFrame(graphics);
      }

   }

   /**
    * Per-tick logic, skipped entirely during isFirstPlay, after defeat and while paused. The type
    * selects the state machine, and afterwards a sharedHp of zero or less starts the death
    * sequence.
    */
   public final void update() {
      if(!GameCanvas.isFirstPlay && !this.defeated) {
         if(this.paused) {
            return;
         }

         switch(this.type) {
         case 0:
            stateSwitch:
            switch(this.state) {
            // No break here: hurt handling falls through into the idle countdown, so state 2 also
            // counts down and can move to state 22.
            case 2:
               this.updateHurt();
            // Idle: when the countdown runs out, the boss plays restAction and waits in state 22
            // for it to finish.
            case 14:
               if(this.countdown-- < 0) {
                  this.state = 22;
                  this.setAction(this.restAction, true);
               }
               ++this.stateTicks;
               break;
            // Jump attack at a landing spot. It hurts the player on contact, and when the action
            // ends it snaps back to x 24 and idles for 80 to 100 ticks.
            case 3:
               if(this.actionDone) {
                  this.countdown = Gfx.randomRange(80, 100);
                  this.x = 24;
                  this.state = 14;
                  this.setAction(this.idleAction, true);
               }

               if(this.collidesWith(0, 1, GameCanvas.player)) {
                  GameCanvas.player.onHitByBoss(this, false);
               }
               ++this.stateTicks;
               break;
            // After spreadAction, three of the four minions are thrown. The first branch places
            // them at x+20, x+100, x+100 with y-20, y-110, y-130; the second at x+20, x+20, x+100
            // with y-20, y-40, y-130.
            case 19:
               if(this.actionDone) {
                  this.countdown = Gfx.randomRange(80, 100);
                  this.state = 14;
                  this.setAction(this.idleAction, true);
                  if(Gfx.randomRange(0, 1) == 0) {
                     for(int i = 0; i < 3; ++i) {
                        this.minions[i].launch(this.x + (i == 0?20:100), this.y - spreadRight[i], false, (short)1);
                     }
                  } else {
                     for(int i = 0; i < 3; ++i) {
                        this.minions[i].launch(this.x + (i == 2?100:20), this.y - spreadLeft[i], false, (short)1);
                     }
                  }
               }
               ++this.stateTicks;
               break;
            // When restAction ends, the landing spots are checked in order. A spot within 100 px
            // of the player moves the boss there and starts the jump in state 3.
            case 22:
               if(this.actionDone) {
                  for(int i = 0; i < landingX.length; ++i) {
                     if(Gfx.abs(GameCanvas.player.x - landingX[i]) < 100) {
                        this.x = landingX[i];
                        this.state = 3;
                        this.updateAnimation();
                        break stateSwitch;
                     }

                     // A spot out of range sets up the minion throw in state 19, but a later spot
                     // in range still replaces it.
                     this.state = 19;
                     this.setAction(this.spreadAction, true);
                  }
               }
               ++this.stateTicks;
               break;
            default:
               ++this.stateTicks;
               break;
            }

            if(this.minions != null) {
               // bossSpecialActive stays true only while at least one minion is active.
               GameCanvas.bossSpecialActive = false;

               for(int i = 0; i < this.minions.length; ++i) {
                  if(this.minions[i].active) {
                     GameCanvas.bossSpecialActive = true;
                     this.minions[i].update();
                  }
               }
            }
            break;
         // Type 1 waits in state 14, then either dashes repeatedly through states 15, 4 and 3, or
         // throws a volley in state 19.
         case 1:
            switch(this.state) {
            case 2:
               this.updateHurt();
               break;
            // With attackTimer at 5 and a post-decrement test, the first six completions start
            // another dash and the seventh rests for 30 to 50 ticks, so each run has seven dashes
            // before attackTimer resets to 5.
            case 3:
               if(this.actionDone) {
                  if(this.attackTimer-- < 0) {
                     this.state = 14;
                     this.setAction(this.idleAction, true);
                     this.attackTimer = 5;
                     this.countdown = Gfx.randomRange(30, 50);
                  } else {
                     this.state = 15;
                     this.setAction(this.idleAction, true);
                  }
               }

               if(this.collidesWith(0, 1, GameCanvas.player)) {
                  GameCanvas.player.onHitByBoss(this, false);
               }
               break;
            // Dash: moves toward the stored target at speed 10, then plays returnAction in state
            // 3.
            case 4:
               this.moveToward(this.flipTimer, this.y, 10, 0);
               if(this.x == this.flipTimer) {
                  this.state = 3;
                  this.setAction(this.returnAction, true);
               }
               break;
            // When the idle countdown ends, Gfx.randomRange(0, 1) picks a dash (state 15) or a
            // volley (state 19). The volley faces the player and raises bossSpecialActive.
            case 14:
               if(this.countdown-- < 0) {
                  if(Gfx.randomRange(0, 1) == 0) {
                     this.state = 15;
                  } else {
                     this.state = 19;
                     this.setAction(this.spreadAction, true);
                     this.faceTarget(GameCanvas.player);
                     GameCanvas.bossSpecialActive = true;
                  }
               }
               break;
            // Waits for the player to be landed before the wind-up action 2; the dash is set up
            // only when that action finishes.
            case 15:
               if(GameCanvas.player.landed) {
                  this.setAction(2, false);
               }

               if(this.action == 2 && this.actionDone) {
                  this.faceTarget(GameCanvas.player);
                  // The dash target is 50 px short of the player on the boss's side. flipTimer
                  // holds this x during state 4, which ends only when x matches it exactly.
                  this.flipTimer = GameCanvas.player.x + (this.facingLeft?50:-50);
                  this.state = 4;
                  this.setAction(3, true);
               }
               break;
            // When spreadAction finishes, every minion is placed at (x, y-65) and the staggered
            // volley starts. The state stays 19 until the last minion is fired.
            case 19:
               if(this.action == this.spreadAction && this.actionDone) {
                  this.countdown = Gfx.randomRange(30, 50);
                  this.setAction(this.idleAction, true);

                  for(int i = 0; i < this.minions.length; ++i) {
                     this.minions[i].launch(this.x, this.y - 65, false, (short)2);
                  }

                  launchIndex = 0;
                  launching = true;
                  launchDelay = 15;
               }
               break;
            default:
               break;
            }

            ++this.stateTicks;
            // fire the minions at the player one after another
            if(launching) {
               if(launchIndex < this.minions.length) {
                  // A launchDelay of 15 with a post-decrement fires one minion every 17 ticks.
                  if(launchDelay-- < 0) {
                     Character minion = this.minions[launchIndex];
                     int dx = GameCanvas.player.x - minion.x;
                     int dy = GameCanvas.player.y - 30 - minion.y;
                     // Velocity is dx and dy times 15, divided by the length shifted right by 6.
                     // When Gfx.sqrt yields 640 the divisor is 10, so a dx of 384 gives a velX of
                     // 576.
                     int distance = Gfx.sqrt(dx * dx + dy * dy) >> 6;
                     minion.velX = dx * 15 / distance;
                     minion.velY = dy * 15 / distance;
                     ++launchIndex;
                     launchDelay = 15;
                  }
               } else {
                  // Once every minion has fired, the boss idles, the special mode ends and the
                  // volley flag clears; the countdown set at the start of the volley then applies.
                  this.state = 14;
                  GameCanvas.bossSpecialActive = false;
                  launching = false;
               }
            }

            if(this.minions != null) {
               // Only minions below launchIndex are updated, so minions not yet fired stay where
               // launch placed them.
               for(int i = 0; i < launchIndex; ++i) {
                  if(this.minions[i].active) {
                     this.minions[i].update();
                  }
               }
            }
            break;
         // Types 2 and 4 are leaders that also run their partner; types 3 and 5 are partners,
         // which the leader updates through subBoss.
         case 2:
            this.updateLeader();
            this.updateMinions();
            this.subBoss.update();
            break;
         case 3:
            this.updatePartner();
            this.updateMinions();
            break;
         case 4:
            this.updateLeader();
            this.updateMinions();
            this.subBoss.update();
            break;
         case 5:
            this.updatePartner();
            this.updateMinions();
            break;
         default:
            break;
         }

         // health used up: start the death sequence
         if(!this.defeated && sharedHp <= 0) {
            // Clamped to 0. Setting defeated makes update skip every later tick and makes render
            // play the clones.
            sharedHp = 0;
            this.defeated = true;
            this.spawnTick = 0;
            this.setAction(this.hurtAction, true);

            // Each clone starts animation 0, and render then draws them one more per frame from
            // spawnTick 0.
            for(int i = 0; i < 30; ++i) {
               this.clones[i].setAnimation(0, true);
            }

            // Four spawnEffects calls for effect type 12 at this boss.
            for(int i = 0; i < 4; ++i) {
               GameCanvas.spawnEffects(this, (short)12, Gfx.randomRange(4, 5));
            }
         }

      }
   }

   /**
    * Sets position, action numbers, size, minions, clones and health for the type, and resets the
    * defeat flags. Leaders set sharedHp and attackMode and configure their partner; partners set
    * neither, so configuring a partner alone leaves the pool as it was unless oneHitCheat is set.
    */
   public final void configure() {
      bossDefeated = false;
      switch(this.type) {
      case 0:
         // Type 0 has the largest body, 200 wide and 160 tall, and 100000 health.
         this.x = 24;
         this.y = 264;
         this.countdown = Gfx.randomRange(80, 100);
         this.idleAction = 2;
         this.returnAction = 3;
         this.spreadAction = 5;
         this.attackAction = 6;
         this.hurtAction = 7;
         this.restAction = 4;
         this.minions = new EffectSprite[4];
         this.anim = bossAnim;
         this.height = 160;
         this.width = 200;
         this.halfWidth = this.width >> 1;

         for(int i = 0; i < this.minions.length; ++i) {
            this.minions[i] = new EffectSprite(this.anim);
         }

         this.state = 14;
         this.setAction(this.idleAction, true);
         sharedHp = 100000;
         this.clones = new AnimationSprite[30];

         for(int i = 0; i < 30; ++i) {
            this.clones[i] = new AnimationSprite(GameCanvas.currentCanvas.deadAnimation);
         }

         this.defeated = false;
         this.spawnTick = 0;
         break;
      case 1:
         this.x = 24;
         this.y = 264;
         this.countdown = Gfx.randomRange(30, 50);
         this.idleAction = 0;
         this.returnAction = 6;
         this.spreadAction = 7;
         this.attackAction = 10;
         this.hurtAction = 11;
         this.minions = new EffectSprite[7];
         this.anim = bossAnim;
         this.height = 50;
         this.width = 100;
         this.halfWidth = this.width >> 1;

         for(int i = 0; i < this.minions.length; ++i) {
            this.minions[i] = new EffectSprite(this.anim);
         }

         this.state = 14;
         this.setAction(this.idleAction, true);
         sharedHp = 10000;
         this.clones = new AnimationSprite[30];

         for(int i = 0; i < 30; ++i) {
            this.clones[i] = new AnimationSprite(GameCanvas.currentCanvas.deadAnimation);
         }

         this.defeated = false;
         this.spawnTick = 0;
         break;
      case 2:
         attackMode = 0;
         sharedHp = 30000;
         // The type 2 leader starts 24 px left of its partner at 504; type 4 starts at 456, with
         // its partner at 516.
         this.x = 480;
         this.y = 288;
         this.countdown = Gfx.randomRange(160, 200);
         this.attackTimer = Gfx.randomRange(30, 50);
         this.flipTimer = Gfx.randomRange(7, 10);
         this.idleAction = 0;
         this.attackAction = 8;
         this.hurtAction = 9;
         this.minions = new EffectSprite[5];
         this.anim = bossAnim;
         this.height = 50;
         this.width = 100;
         this.halfWidth = this.width >> 1;

         for(int i = 0; i < this.minions.length; ++i) {
            this.minions[i] = new EffectSprite(this.anim);
         }

         this.state = 14;
         this.setAction(this.idleAction, true);
         // The partner is configured after sharedHp is set, and its own configure leaves sharedHp
         // alone.
         this.subBoss.configure();
         this.clones = new AnimationSprite[30];

         for(int i = 0; i < 30; ++i) {
            this.clones[i] = new AnimationSprite(GameCanvas.currentCanvas.deadAnimation);
         }

         this.defeated = false;
         this.spawnTick = 0;
         break;
      case 3:
         this.x = 504;
         this.y = 288;
         this.attackTimer = Gfx.randomRange(55, 70);
         this.flipTimer = Gfx.randomRange(11, 16);
         this.facingLeft = true;
         this.idleAction = 18;
         this.attackAction = 26;
         this.hurtAction = 27;
         this.minions = new EffectSprite[5];
         this.anim = bossAnim;
         this.height = 50;
         this.width = 100;
         this.halfWidth = this.width >> 1;

         for(int i = 0; i < this.minions.length; ++i) {
            this.minions[i] = new EffectSprite(this.anim);
         }

         this.state = 14;
         this.setAction(this.idleAction, true);
         this.clones = new AnimationSprite[30];

         for(int i = 0; i < 30; ++i) {
            this.clones[i] = new AnimationSprite(GameCanvas.currentCanvas.deadAnimation);
         }

         this.defeated = false;
         this.spawnTick = 0;
         break;
      case 4:
         attackMode = 0;
         sharedHp = 80000;
         this.x = 456;
         this.y = 288;
         this.countdown = Gfx.randomRange(160, 200);
         this.attackTimer = Gfx.randomRange(30, 50);
         this.flipTimer = Gfx.randomRange(7, 10);
         this.idleAction = 0;
         this.attackAction = 8;
         this.hurtAction = 9;
         this.minions = new EffectSprite[5];
         this.anim = bossAnim;
         this.height = 50;
         this.width = 100;
         this.halfWidth = this.width >> 1;

         for(int i = 0; i < this.minions.length; ++i) {
            this.minions[i] = new EffectSprite(this.anim);
         }

         this.state = 14;
         this.setAction(this.idleAction, true);
         this.subBoss.configure();
         this.clones = new AnimationSprite[30];

         for(int i = 0; i < 30; ++i) {
            this.clones[i] = new AnimationSprite(GameCanvas.currentCanvas.deadAnimation);
         }

         this.defeated = false;
         this.spawnTick = 0;
         break;
      case 5:
         this.x = 516;
         this.y = 288;
         this.attackTimer = Gfx.randomRange(55, 70);
         this.flipTimer = Gfx.randomRange(11, 16);
         this.facingLeft = true;
         this.idleAction = 18;
         this.attackAction = 26;
         this.hurtAction = 27;
         this.minions = new EffectSprite[5];
         this.anim = bossAnim;
         this.height = 50;
         this.width = 100;
         this.halfWidth = this.width >> 1;

         for(int i = 0; i < this.minions.length; ++i) {
            this.minions[i] = new EffectSprite(this.anim);
         }

         this.state = 14;
         this.setAction(this.idleAction, true);
         this.clones = new AnimationSprite[30];

         for(int i = 0; i < 30; ++i) {
            this.clones[i] = new AnimationSprite(GameCanvas.currentCanvas.deadAnimation);
         }

         this.defeated = false;
         this.spawnTick = 0;
         break;
      default:
         break;
      }

      // When oneHitCheat is set, health becomes 1 so the first hit ends the fight. This overrides
      // every type's value above.
      if(GameCanvas.oneHitCheat) {
         sharedHp = 1;
      }

   }

   /**
    * Subtracts from the shared pool and starts the floating number with this amount. onHit calls
    * it twice for one hit when it is given both a hero and an effect.
    */
   private void applyDamage(int amount) {
      sharedHp -= amount;
      this.damage = amount;
      this.hitEffectTimer = 1;
   }

   /**
    * Updates only active minions; types 2 to 5 call it every tick.
    */
   public final void updateMinions() {
      if(this.minions != null) {
         for(int i = 0; i < this.minions.length; ++i) {
            if(this.minions[i].active) {
               this.minions[i].update();
            }
         }

      }
   }

   /**
    * Leader state machine for types 2 and 4. It returns without any change, not even to
    * stateTicks, when GameCanvas.isHashMismatchB() is true.
    */
   public final void updateLeader() {
      if(GameCanvas.isHashMismatchB()) {
         return;
      }

      switch(this.state) {
      case 2:
         this.updateHurt();
         break;
      // Charge: runs at the player at speed 10 until within 60 px, then plays action 5. When that
      // ends, the boss idles with a new attackTimer of 30 to 50.
      case 3:
         if(this.action == 2) {
            this.moveToward(GameCanvas.player.x, GameCanvas.player.groundY, 10, 0);
            if(Gfx.abs(this.x - GameCanvas.player.x) < 60) {
               this.setAction(5, false);
            }
         }

         if(this.action == 5 && this.actionDone) {
            this.attackTimer = Gfx.randomRange(30, 50);
            this.state = 14;
            this.setAction(this.idleAction, false);
         }

         if(this.collidesWith(0, 1, GameCanvas.player)) {
            GameCanvas.player.onHitByBoss(this, false);
         }
         break;
      // Walks 5 px per tick and turns every 7 to 10 ticks. The special-attack test comes after the
      // charge test, so when both fire in one tick the special attack's state wins.
      case 14:
         this.setAction(1, false);
         if(this.flipTimer-- < 0) {
            this.facingLeft = !this.facingLeft;
            this.flipTimer = Gfx.randomRange(7, 10);
         }

         this.x += this.facingLeft?-5:5;
         if(this.attackTimer-- < 0) {
            this.faceTarget(GameCanvas.player);
            this.setAction(2, false);
            this.state = 3;
         }

         // Special attacks start only while the partner is idle in state 14. The partner copies
         // the chosen attackMode later in the same tick, because the leader's update runs the
         // partner after updateLeader.
         if(this.countdown-- < 0 && this.subBoss.state == 14) {
            if(Gfx.randomRange(0, 1) == 0) {
               attackMode = 1;
               this.state = 22;
               this.setAction(16, true);
            } else {
               attackMode = 2;
               this.state = 19;
               this.setAction(16, true);
            }

            GameCanvas.bossSpecialActive = true;
         }
         break;
      // Drop attack (attackMode 2): teleports 40 px left of the player and 200 px above the
      // ground, then plays 17 and 7, throws the minion spread, hovers in action 3, and calls
      // dropBy(4) each tick of action 4 until landed.
      case 19:
         if(this.action == 16 && this.actionDone) {
            this.x = GameCanvas.player.x - 40;
            this.groundY = GameCanvas.player.groundY;
            this.y = GameCanvas.player.groundY - 200;
            this.faceTarget(GameCanvas.player);
            this.setAction(17, false);
         }

         if(this.action == 17 && this.actionDone) {
            this.setAction(7, false);
         }

         if(this.action == 7 && this.actionDone) {
            this.setAction(3, false);
            // A value of 20 with a post-decrement, first counted in this same tick, leaves action
            // 3 on the 22nd check.
            this.countdown = 20;
            this.spreadMinions();
         }

         if(this.action == 3 && this.countdown-- < 0) {
            this.setAction(4, false);
         }

         if(this.action == 4) {
            this.dropBy(4);
            if(this.landed) {
               this.y = GameCanvas.player.groundY;
               this.countdown = Gfx.randomRange(160, 200);
               this.attackTimer = Gfx.randomRange(30, 50);
               attackMode = 0;
               this.state = 14;
               this.setAction(this.idleAction, false);
               // Only the leader resets attackMode and bossSpecialActive; the partner's copies of
               // these attacks never touch them.
               GameCanvas.bossSpecialActive = false;
            }
         }
         break;
      case 20:
         this.updateIntro();
         break;
      case 22:
         if(this.action == 16 && this.actionDone) {
            // The dive starts 150 px left of the player and 200 px above the ground. A countdown
            // of 15 gives 17 steps of 10 px right and down, then y snaps to the ground.
            this.x = GameCanvas.player.x - 150;
            this.groundY = GameCanvas.player.groundY;
            this.y = GameCanvas.player.groundY - 200;
            this.faceTarget(GameCanvas.player);
            this.setAction(17, false);
         }

         if(this.action == 17 && this.actionDone) {
            this.setAction(6, false);
            this.countdown = 15;
         }

         if(this.action == 6) {
            this.x += 10;
            this.y += 10;
            if(this.countdown-- < 0) {
               this.y = GameCanvas.player.groundY;
               this.countdown = Gfx.randomRange(160, 200);
               this.attackTimer = Gfx.randomRange(30, 50);
               attackMode = 0;
               this.state = 14;
               this.setAction(this.idleAction, false);
               GameCanvas.bossSpecialActive = false;
            }
         }

         // Contact during the dive passes true to onHitByBoss, unlike the charge.
         if(this.collidesWith(0, 1, GameCanvas.player)) {
            GameCanvas.player.onHitByBoss(this, true);
         }
         break;
      default:
         break;
      }

      ++this.stateTicks;
   }

   /**
    * Partner state machine for types 3 and 5, mirroring updateLeader with its own action numbers,
    * slower turns (11 to 16 ticks) and a longer charge timer (55 to 70). It returns without change
    * when GameCanvas.isHashMismatchA() is true and never starts a special attack itself.
    */
   public final void updatePartner() {
      if(GameCanvas.isHashMismatchA()) {
         return;
      }

      switch(this.state) {
      case 2:
         this.updateHurt();
         break;
      case 3:
         if(this.action == 20) {
            this.moveToward(GameCanvas.player.x, GameCanvas.player.groundY, 10, 0);
            if(Gfx.abs(this.x - GameCanvas.player.x) < 60) {
               this.setAction(23, false);
            }
         }

         if(this.action == 23 && this.actionDone) {
            this.attackTimer = Gfx.randomRange(55, 70);
            this.state = 14;
            this.setAction(this.idleAction, false);
         }

         if(this.collidesWith(0, 1, GameCanvas.player)) {
            GameCanvas.player.onHitByBoss(this, false);
         }
         break;
      case 14:
         this.setAction(19, false);
         if(this.flipTimer-- < 0) {
            this.facingLeft = !this.facingLeft;
            this.flipTimer = Gfx.randomRange(11, 16);
         }

         this.x += this.facingLeft?-5:5;
         if(this.attackTimer-- < 0) {
            this.faceTarget(GameCanvas.player);
            this.setAction(20, false);
            this.state = 3;
         }

         // follow the attack chosen by the partner boss
         if(attackMode == 1) {
            this.state = 22;
            this.setAction(33, true);
         } else if(attackMode == 2) {
            this.state = 19;
            this.setAction(33, true);
         }
         break;
      // The drop mirrors the leader's but lands 40 px right of the player, on the side opposite
      // the leader.
      case 19:
         if(this.action == 33 && this.actionDone) {
            this.x = GameCanvas.player.x + 40;
            this.groundY = GameCanvas.player.groundY;
            this.y = GameCanvas.player.groundY - 200;
            this.faceTarget(GameCanvas.player);
            this.setAction(34, false);
         }

         if(this.action == 34 && this.actionDone) {
            this.setAction(25, false);
         }

         if(this.action == 25 && this.actionDone) {
            this.setAction(21, false);
            this.countdown = 20;
            this.spreadMinions();
         }

         if(this.action == 21 && this.countdown-- < 0) {
            this.setAction(22, false);
         }

         if(this.action == 22) {
            this.dropBy(4);
            if(this.landed) {
               this.y = GameCanvas.player.groundY;
               this.attackTimer = Gfx.randomRange(55, 70);
               this.state = 14;
               this.setAction(this.idleAction, false);
            }
         }
         break;
      case 20:
         this.updateIntro();
         break;
      // Dive that starts 150 px right of the player and moves left and down, mirroring the
      // leader's dive.
      case 22:
         if(this.action == 33 && this.actionDone) {
            this.x = GameCanvas.player.x + 150;
            this.groundY = GameCanvas.player.groundY;
            this.y = GameCanvas.player.groundY - 200;
            this.faceTarget(GameCanvas.player);
            this.setAction(34, false);
         }

         if(this.action == 34 && this.actionDone) {
            this.setAction(24, false);
            this.countdown = 15;
         }

         if(this.action == 24) {
            this.x -= 10;
            this.y += 10;
            if(this.countdown-- < 0) {
               this.y = GameCanvas.player.groundY;
               this.attackTimer = Gfx.randomRange(55, 70);
               this.state = 14;
               this.setAction(this.idleAction, false);
            }
         }

         if(this.collidesWith(0, 1, GameCanvas.player)) {
            GameCanvas.player.onHitByBoss(this, true);
         }
         break;
      default:
         break;
      }

      ++this.stateTicks;
   }

   /**
    * Places the minions 20 px apart, centred on x and 20 px above y; with five minions the x
    * offsets are -40, -20, 0, 20 and 40.
    */
   private void spreadMinions() {
      for(int i = 0; i < this.minions.length; ++i) {
         this.minions[i].launch(this.x + (i - 2) * 20, this.y - 20, false, (short)3);
      }

   }

   /**
    * Leaves the facing unchanged when the two x positions are equal.
    */
   private void faceTarget(Character target) {
      if(target.x < this.x) {
         this.facingLeft = true;
      } else if(target.x > this.x) {
         this.facingLeft = false;
      }

   }

   /**
    * Loads only when bossAnim is null, so releaseAnimation must come before loading another
    * level's file. Level 4 reuses the level 2 file, and level 3 or any other value loads nothing.
    */
   public static final void loadAnimation(byte level) {
      switch(level) {
      case 0:
         if(bossAnim == null) {
            bossAnim = Animation.load("/enemyAllRes/boss0.ani");
         }
         break;
      case 1:
         if(bossAnim == null) {
            bossAnim = Animation.load("/enemyAllRes/boss1.ani");
         }
         break;
      case 2:
         if(bossAnim == null) {
            bossAnim = Animation.load("/enemyAllRes/boss2.ani");
         }
         break;
      case 3:
      default:
         break;
      case 4:
         if(bossAnim == null) {
            bossAnim = Animation.load("/enemyAllRes/boss2.ani");
         }
      }

   }

   public static final void releaseAnimation() {
      bossAnim = null;
   }

   /**
    * True once four ticks have passed since the last reset of stateTicks. onHit sets stateTicks to
    * 0, so a boss is not ready for four ticks after each hit.
    */
   public final boolean isReady() {
      return !this.defeated && this.stateTicks >= 4;
   }

   /**
    * Any hit interrupts the current state: stateTicks restarts at 0, and state 2 plays
    * hurtAction, then attackAction, then returns to state 14. Damage is the stat plus a random
    * part bounded by a tenth of the stat. A critical hit uses 3/2 of the stat, so a stat of 200
    * gives 300 plus up to about 20.
    */
   public final void onHit(Hero hero, EffectSprite effect) {
      this.stateTicks = 0;
      this.heavyHit = false;
      this.state = 2;
      this.setAction(this.hurtAction, true);
      if(hero != null) {
         // While Hero.endPhase is non-zero, the player's skillDamage[4] is used, whichever hero landed
         // the hit.
         if(Hero.endPhase != 0) {
            this.applyDamage(GameCanvas.player.skillDamage[4] + Gfx.random(GameCanvas.player.skillDamage[4] / 10));
         } else if(hero.criticalHit) {
            this.heavyHit = true;
            this.applyDamage(hero.skillDamage[hero.comboSet] * 3 / 2 + Gfx.random(hero.skillDamage[hero.comboSet] / 10));
         } else {
            this.applyDamage(hero.skillDamage[hero.comboSet] + Gfx.random(hero.skillDamage[hero.comboSet] / 10));
         }
      }

      // An effect adds a second amount of damage: type 100 uses the player's skillDamage[2], type
      // 101 uses skillDamage[3], and any other type adds none.
      if(effect != null) {
         switch(effect.type) {
         case 100:
            this.applyDamage(GameCanvas.player.skillDamage[2] + Gfx.random(GameCanvas.player.skillDamage[2] / 10));
            break;
         case 101:
            this.applyDamage(GameCanvas.player.skillDamage[3] + Gfx.random(GameCanvas.player.skillDamage[3] / 10));
         }
      }

      // The hit spark is placed half the boss's height above y.
      GameCanvas.addHitEffect(this.x, this.y - (this.height >> 1));
   }

   /**
    * Intro steps 0 to 3: waits for actionDone, then sets velX to 16 until reachedApex, then until
    * landed.
    */
   private void updateIntro() {
      switch(this.phase) {
      case 0:
         if(this.actionDone) {
            this.phase = 1;
            this.updateAnimation();
         }
         break;
      case 1:
         this.velX = 16;
         if(this.reachedApex) {
            this.phase = 2;
         }
         break;
      case 2:
         this.velX = 16;
         if(this.landed) {
            this.phase = 3;
         }
      }

   }

   /**
    * Hit reaction chain: hurtAction, then attackAction, then idle in state 14, with each step
    * waiting for actionDone.
    */
   private void updateHurt() {
      if(this.action == this.hurtAction && this.actionDone) {
         this.setAction(this.attackAction, true);
      } else if(this.action == this.attackAction && this.actionDone) {
         this.state = 14;
         this.setAction(this.idleAction, true);
      }
   }
}
