import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗面板类
 */
public final class LoadingScreen {
    public Unit[] units = new Unit[20];
    public int roundCount;
    private static byte animStep;
    public int menuState = 0;
    boolean startTransition = false;
    private int targetIndex;
    private boolean attacking;
    private static byte[][] animFrames;
    private int counter = 0;
    private Image backgroundImage;
    private Image arrowImage;
    private Image iconImage;
    private Image backImage;
    private Image attrIcon;
    private Image arrowIcon;
    private Image defendIcon;
    private Image hudImage;
    private Image arrowImage2;
    private int action;
    private Image emblem;
    private Image cursorImage;
    private Image borderImage;
    private Image buttonSheet;
    private int[] layout;
    private LicenseCheck actionPicker;
    private LicenseCheck counterEffect;
    private LicenseCheck defenseEffect;
    private int activeIndex;
    private int currentKey;// 当前行动单位的ID
    private short[][] bufferTable;
    private AnimPlayer attackAnim;
    private int maxHitCount;
    private short[] attackValues;
    private short[] baseMp;
    public Character[] actors;// 宠物属性数据
    public Actor[] captured;
    private byte frameCounter;
    private short[][] effectTable;
    public short[] bullet;
    private String[][] labels;
    public short[] hitFrames;
    private static byte difficulty;
    private int flashCount;
    private AnimPlayer hitAnim;
    private int actionTimer;
    private boolean phaseDone;
    private int cursorIndex;
    private boolean actionPending;
    private int savedPetIndex;
    boolean alertShown;

private void drawSelectionBar(Graphics g, final int frame, final int leftValue, final int rightValue, final int y) {
 
        // The bar is inset by one eighth of layout[2] on each side. For a width of 240, the left
        // icon sits 30 px in from layout[0].
        final int margin = layout[2] / 8;
        final int left = layout[0] + margin;
        // attrIcon is a vertical strip of 7 equal frames, chosen by frame. Anchor 17 is
        // HCENTER|TOP.
        DrawUtil.drawFrame(g, attrIcon, attrIcon.getWidth(), attrIcon.getHeight() / 7, frame, left, y, 17, 0);
        DrawUtil.drawNumber(g, leftValue, Screen.size[0] / 2 - margin, y + 5, arrowImage, 6, 8, 17);
        g.drawRegion(arrowIcon, 8, 0, 8, 7, 0, Screen.size[0] / 2 + margin, y + 5, 17);
        DrawUtil.drawNumber(g, rightValue, layout[0] + layout[2] - margin, y + 5, arrowImage, 6, 8, 17);
}
private void handleAnimEnd(Graphics g) {
        if (actionPending) {
            if (this.hitAnim != null) {
                // attackValues and baseMp serve here as per-slot x and y positions. For a retreat
                // from slot 1, the animation is drawn at slot 0's position.
                if (this.action == 66) {
                    if (this.activeIndex == 1) {
                        this.hitAnim.x = this.attackValues[0];
                        this.hitAnim.y = this.baseMp[0];
                    }
                    else {
                        this.hitAnim.x = this.attackValues[this.activeIndex];
                        this.hitAnim.y = this.baseMp[this.activeIndex];
                    }
                }else {
                    this.hitAnim.x = this.attackValues[this.cursorIndex];
                    this.hitAnim.y = this.baseMp[this.cursorIndex];
                }
                Painter.drawAnim(g, this.hitAnim, this.hitAnim.x, this.hitAnim.y, true, 0);
                // The result is applied only on the animation's last frame. Until then
                // actionPending stays set, so this method redraws the animation every frame.
                if (this.hitAnim.getFrame() >= this.hitAnim.getFrameCount() - 1) {                   
                    // 66：宠物退场
                    if (this.action == 66) {    
                    	syncUnitStats();
                        Debug.log("宠物退却");
                        if (this.actors[this.activeIndex]!=null) {
                        	Debug.log("宠物退却1");
        					for(int i=0;i<PetStore.records.length;i++){
        						// Only the first record that matches the pet id and is in the
        						// party is updated. It is marked dead when current HP (stats[3])
        						// is zero or less.
        						if(PetStore.records[i].petId==this.actors[this.activeIndex].id&&PetStore.records[i].inParty){
        							Debug.log("宠物退却2");
        							PetStore.records[i].deployed=false;//未出战
        							if(this.actors[this.activeIndex].stats[3]>0){
        								PetStore.records[i].dead=false;
        							}else{
        								PetStore.records[i].dead=true;
        							}
        							break;
        						}
        				}
        				}
                        // syncPets runs while the retreating pet is still in actors; the slot is
                        // cleared only afterwards.
                        PetStore.syncPets(this.actors);
        				this.captured=PetStore.loadCaptured();
    		        	this.actors[this.activeIndex]=null;
    		        	this.units[this.activeIndex]=null;
    		        	this.buildSortedUnits();
    		        	this.decideAction(); 
                    }else {
                    	Debug.log("召唤宠物或者交换宠物");
                    	syncUnitStats();
                   
                    	// cursorIndex 0 fills slot 1 and cursorIndex 2 fills slot 2. When the slot
                    	// is occupied, the pets are swapped. Otherwise the actors array grows by
                    	// one, and with exactly one (or two) existing actors the new pet lands at
                    	// index 1 (or 2), matching the following initUnit call.
                    	if(this.cursorIndex==0){//交换宠物
                    		if(this.actors.length>=2){
                    			Debug.log("交换宠物名称为 "+this.captured[this.savedPetIndex].name);
                    			Debug.log("交换宠物血量为 "+this.captured[this.savedPetIndex].stats[1]);
                    			// A queued pet whose stats[1] is zero or less is not swapped in;
                    			// savedPetIndex is still reset and decideAction still runs.
                    			if(this.captured[this.savedPetIndex].stats[1]>0){
                    				Debug.log("宠物交换了");
                    				
                    				// Becomes true when the slot is empty or the outgoing pet's
                    				// store record was found. If neither holds, the swap is
                    				// dropped and only a message is printed.
                    				boolean flags=false;
                    				if(this.actors[1]!=null){
	                    				for(int i=0;i<PetStore.records.length;i++){
	                    					if(PetStore.records[i].petId==this.actors[1].id){
	                    						PetStore.records[i].deployed=false;//未出战
	                    						if(this.actors[1].stats[3]<=0){
	                    							PetStore.records[i].dead=true;
	                    							PetStore.records[i].deployed=false;
	                    						}
	                    						flags=true;
	                    						break;
	                    					}
	                    				}
                    				}else{
                    					flags=true;
                    				}
                    				if(flags){
		                    			PetStore.syncPets(this.actors);
		                    			this.captured[this.savedPetIndex].deployed=true;
	                    				this.actors[1]=PetStore.createCharacter(this.captured[this.savedPetIndex]);
	                    				this.initUnit(1);
	                    				this.buildSortedUnits();
	                    				this.captured=null;
	                    				this.captured=PetStore.loadCaptured();
	                        			this.attacking=true;
                    				}else{
                    					System.out.println("队列中的宠物在宠物数组中没有找到");
                    				}
                    			}
                    		}else{
                    			Debug.log("召唤了一只宠物");	
                    			   Character newPet = new Character();
                    			      newPet=PetStore.createCharacter(this.captured[this.savedPetIndex]);
                    	         if (this.actors == null) {
                    	        	 this.actors = new Character[1];
                    	         } else {
                    	        	 Character[] newActorsArray = new Character[this.actors.length + 1];
	                    		        System.arraycopy(this.actors, 0, newActorsArray, 0, this.actors.length);
	                    		        this.actors = newActorsArray;
                    	         }
                    		     this.actors[this.actors.length - 1] = newPet;
                    		     this.initUnit(1);
                    			this.buildSortedUnits();
                    			this.captured[this.savedPetIndex].deployed=true;
                    			this.attacking=true;
                    			this.captured=null;
                				this.captured=PetStore.loadCaptured();
                    		}	
                    	}
                    		else if(this.cursorIndex==2){//替换宠物	
                    			if(this.actors.length>=3){	
                        			if(this.captured[this.savedPetIndex].stats[1]>0){
                        				
                        				boolean flags=false;
                        				if(this.actors[2]!=null){
		                    				for(int i=0;i<PetStore.records.length;i++){
		                    					if(PetStore.records[i].petId==this.actors[2].id){
		                    						PetStore.records[i].deployed=false;//未出战
		                    						if(this.actors[2].stats[3]<=0){
		                    							PetStore.records[i].dead=true;
		                    						}
		                    						flags=true;
		                    						break;
		                    					}
		                    				}
                        				}else{
                        					flags=true;
                        				}
                        				if(flags){	
                        				PetStore.syncPets(this.actors);
                        				this.captured[this.savedPetIndex].deployed=true;
                        				this.actors[2]=PetStore.createCharacter(this.captured[this.savedPetIndex]);
                        				this.initUnit(2);
                        				this.buildSortedUnits();
                        				this.captured=null;
                        				this.captured=PetStore.loadCaptured();
                            			this.attacking=true;
                        				}
                        					
                        			}
                    			}else{
                    				Character newPet = new Character();
                  			      newPet=PetStore.createCharacter(this.captured[this.savedPetIndex]);
                  	         if (this.actors == null) {
                  	        	 this.actors = new Character[1];
                  	         } else {
                  	        	 Character[] newActorsArray = new Character[this.actors.length + 1];
	                  		        System.arraycopy(this.actors, 0, newActorsArray, 0, this.actors.length);
	                  		        this.actors = newActorsArray;
                  	         }
                  		     this.actors[this.actors.length - 1] = newPet;
                  		     this.initUnit(2);
                  			this.buildSortedUnits();
                  			this.captured[this.savedPetIndex].deployed=true;
                  			this.attacking=true;
                  			this.captured=null;
              				this.captured=PetStore.loadCaptured();
                    			} 
                    		}	
                    	// The queued pet index is reset whatever the outcome of the summon or
                    	// swap.
                    	this.savedPetIndex=0;
                    	this.decideAction();
                    }
                    actionPending = false;
                }
            }
            else {
                // With no hit animation, the pending action is cleared at once and its effect is
                // never applied.
                actionPending = false;
            }
        }
}

private void drawDrops(Graphics graphics) {
        if (!this.phaseDone && animFrames != null) {
            final byte yOffset = LoadingScreen.animFrames[this.actionTimer][1];
            final byte xOffset = LoadingScreen.animFrames[this.actionTimer][1];
            for (int i = 0; i < this.units.length; ++i) {
                // The badge shows newHp minus stats[3], so damage appears negative. For example,
                // HP 50 going to 38 shows -12.
                if (this.units[i] != null && this.units[i].newHp < this.units[i].stats[3]) {
                    Debug.log("掉血5");
                    Painter.drawNumberBadge(graphics, this.units[i].newHp - this.units[i].stats[3], this.units[i].position.x
                            - xOffset, this.units[i].position.y - this.units[i].height + yOffset, this.hudImage, 13, 13,
                            33, 0);
                        graphics.setColor(16711680);
                } }
            // actionTimer steps through animFrames once every 3 ticks. Five frames therefore take
            // about 12 ticks, and the method returns early on each tick until then.
            if (this.actionTimer < LoadingScreen.animFrames.length - 1) {
                if (GameCanvas.instance.tick % 3 == 0) {
                    ++this.actionTimer;
                    return;
                }
                return;
            }
            else {
                this.phaseDone = true;
                this.actionTimer = 0;
                int max_sum = 0;
                // Slots 10 to 19 hold the enemy side and 0 to 9 the player side. Once the damage
                // animation ends, pending HP is committed, and the battle ends when the HP of all
                // counted enemies sums to zero or less. That includes the case where no enemy is
                // counted at all.
                for (int k = 10; k < this.units.length; ++k) {
                    if (this.units[k] != null) {
                        this.units[k].stats[3] = this.units[k].newHp;
                        // Enemy HP is clamped to zero only while the sprite is still visible.
                        if (this.units[k].stats[3] <= 0&&this.units[k].sprite!=null&&this.units[k].sprite.visible) {
                        	this.units[k].stats[3] = 0;
                            this.units[k].newHp = 0;
                        }
                        if (this.units[k].counted) {
                            max_sum += this.units[k].stats[3];
                        }
                    }
                }

                if (max_sum <= 0) {
                		this.endBattle();
                		return;
            		}
                else {
                    for (int k = 0; k < 10; ++k) {
                        if (this.units[k] != null) {
                            Debug.log("headNum");
                            this.units[k].stats[3] = this.units[k].newHp;
                            // A player unit at zero HP is hidden, flagged dead and set to state
                            // 128. Negative MP (stats[5]) is clamped to zero separately.
                            if (this.units[k].newHp <= 0) {
                                this.units[k].stats[3] = 0;
                                this.units[k].newHp = 0;
                                this.units[k].sprite.visible = false;
                                this.units[k].dead = true;
                                this.units[k].state = 128;

                            }

                            if (this.units[k].newMp < 0) {
                            	this.units[k].stats[5] = 0;
                                this.units[k].newMp = 0;
                            }
                        }
                    }
                    // 我方主角血量归零
                    if (this.units[0].stats[3] <= 0) {
                    	
                    	// An immortal player restarts the battle before any menu is shown.
                    	// Otherwise MenuConfig.fullRestore decides between opening menu 7
                    	// (menuState becomes 1) and a restart.
                    	if(GameCanvas.instance.game.player.immortal){
                    		//免死判断
                    		this.startBattle();
                    		return;
                    	}
                        if(MenuConfig.fullRestore){
                        	MenuConfig.loadConfig("/bin/smsmenu.bin");
                        	GameCanvas.instance.game.menu.show(7);
                        	this.menuState=1;
                        	return;
                        }else{
                        	this.startBattle();
                        	return;
                        }
                    }
                }
            }
        }
}

/**
 * Only one icon is drawn, by priority: effectTurns[0], then buff, then debuff. It sits half the
 * unit height above drawPos.
 */
private static void drawStatusIcon(Graphics g, final Unit unit) {
    final int x = unit.drawPos.x;
    final int y = unit.drawPos.y - unit.height / 2;
    if(unit.effectTurns[0]>0){
    	 Painter.drawAnim(g, unit.effectAnim, x, y, true, 0);
    }else if (unit.buffTurns > 0) {
         Painter.drawAnim(g, unit.buffAnim, x, y, true, 0);
    }else if (unit.debuffTurns > 0) {
       Painter.drawAnim(g, unit.debuffAnim, x, y, true, 0);
    }
}

private void drawUnits(Graphics graphics) {
        for (int i = 0; i < this.units.length; i++) {
        	if(this.units[i]!=null){
            if(this.units[i].hitEffect!=null){
                if(this.units[i].hitEffectShown){
               	  // The hit effect is placed on the target's position and loops back to frame 0
               	  // after its last frame, which hides it again.
               	  this.units[i].hitEffect.setPosition(this.units[this.units[i].target].position.x, this.units[this.units[i].target].position.y);
               	  this.units[i].hitEffect.paint(graphics);
           		  if(GameCanvas.instance.tick%3==0){
           			    this.units[i].hitEffect.nextFrame(true);
           		  }
           		  if(this.units[i].hitEffect.getFrame()>=this.units[i].hitEffect.getSequenceLength(0)-1){
           			   this.units[i].hitEffect.setFrame(0);
           			   this.units[i].hitEffectShown=false;
           		  }
                }
      	  }
            // State 2 marks a unit whose action is resolving. Its target field indexes units, and
            // that entry may be null.
            if (this.units[i].state==2) {
    			final byte yOffset = LoadingScreen.animFrames[this.actionTimer][1];
                final byte xOffset = LoadingScreen.animFrames[this.actionTimer][1];
				if (this.units[this.units[i].target]!=null) {
					if (this.units[this.units[i].target].newHp != this.units[this.units[i].target].stats[3]) {
						// A target about to die blinks on every second tick. Meanwhile drawPos.x
						// alternates 4 px left and right of position.x to shake it.
						if (this.units[this.units[i].target].newHp <= 0 && GameCanvas.instance.tick % 2 == 0) {
							this.units[this.units[i].target].sprite.visible = !this.units[this.units[i].target].sprite.visible;
						}
						Painter.drawNumberBadge(graphics, this.units[this.units[i].target].newHp - this.units[this.units[i].target].stats[3], this.units[this.units[i].target].position.x - xOffset, this.units[this.units[i].target].position.y - this.units[this.units[i].target].height + yOffset, this.hudImage, 13, 13, 33, 0);
						if (GameCanvas.instance.tick % 2 == 0) {
							this.units[this.units[i].target].drawPos.x = this.units[this.units[i].target].position.x - 4;
						}
						else {
							this.units[this.units[i].target].drawPos.x = this.units[this.units[i].target].position.x + 4;
						}
					}
                if (this.units[this.units[i].target].dodged) {
                    if (this.units[this.units[i].target].labelImage != null) {
                    	// The top 43x19 strip of labelImage is the dodge label and the lower half
                    	// is the critical label. Without the image, text is drawn instead. Anchor
                    	// 33 is HCENTER|BOTTOM.
                    	graphics.drawRegion(this.units[this.units[i].target].labelImage, 0, 0, 43, 19, 0, this.units[this.units[i].target].position.x, this.units[this.units[i].target].position.y - this.units[this.units[i].target].height, 33);
                    }
                    else {
                    	graphics.setColor(2153971);
                    	graphics.drawString("闪避", this.units[this.units[i].target].position.x, this.units[this.units[i].target].position.y - this.units[this.units[i].target].height, 33);
                    }
                }
                if (this.units[i].critical) {
                	
                    if (this.units[this.units[i].target].labelImage != null) {
                    	graphics.drawRegion(this.units[this.units[i].target].labelImage, 0, this.units[this.units[i].target].labelImage.getHeight() >> 1, 43, this.units[this.units[i].target].labelImage.getHeight() >> 1, 0, this.units[this.units[i].target].position.x, this.units[this.units[i].target].position.y - this.units[this.units[i].target].height, 33);
                    }
                    else {
                    	graphics.setColor(2153971);
                        graphics.drawString("暴击", this.units[this.units[i].target].position.x, this.units[this.units[i].target].position.y - this.units[this.units[i].target].height, 33);
                    }
                }
				}
       
            // actionTimer is a single shared counter, advanced once for each unit in state 2 on a
            // tick divisible by 3.
            if (this.actionTimer < LoadingScreen.animFrames.length - 1) {
                if (GameCanvas.instance.tick % 3 == 0) {
                    ++this.actionTimer;
                }
            }
            else {
                this.actionTimer = 0;
                if(this.units[i].critical){
                	this.units[i].critical=false;
                	this.alertShown=false;//重置暴击
                }
                this.units[i].actionDone=true;
                this.units[i].state=15;
                if(this.units[i].kind==1){
                	this.units[i].sprite.visible=false;
                }
                // When the timer wraps, pending HP is committed to the target, and a target at
                // zero or below becomes dead with state 128.
                this.units[i].setState(2,0);
                if(this.units[this.units[i].target]!=null){
	            	this.units[this.units[i].target].stats[3]=this.units[this.units[i].target].newHp;
	                if(this.units[this.units[i].target].stats[3]<=0){
	            		this.units[this.units[i].target].stats[3]=0;
			        	this.units[this.units[i].target].newHp=0;
			        	this.units[this.units[i].target].dead=true;
			        	this.units[this.units[i].target].state=128;
			        	this.units[this.units[i].target].sprite.visible=false;
	    		}
                }
            }
            }
          }
      }
    }
    /**
     * skillEffects must have at least targets.length entries. Each finished effect resets to frame
     * 0 and makes its target's sprite visible again.
     */
    private void drawSkillEffects(Graphics g, final byte[] targets) {
        if (this.units[this.currentKey].skillEffects != null) {
            if (!this.units[this.currentKey].skillDone && targets.length != this.units[this.currentKey].skillEffects.length) {
                System.out.println("new的时候有问题");
            }
            for (int i = 0; i < targets.length; ++i) {
                this.units[this.currentKey].skillEffects[i].paint(g);
                if (this.units[this.currentKey].skillEffects[i].getFrame() >= this.units[this.currentKey].skillEffects[i].getSequenceLength(0) - 1) {
                    this.units[this.currentKey].skillDone = true;
                    this.units[this.currentKey].skillEffects[i].setFrame(0);
                    this.units[targets[i]].sprite.visible = true;
                }
                else if (GameCanvas.instance.tick % 3 == 0) {
                    this.units[this.currentKey].skillEffects[i].nextFrame(true);
                }
            }
        }
        else {
            // A unit with no skill effects is treated as finished at once.
            this.units[this.currentKey].skillDone = true;
        }
}

}
