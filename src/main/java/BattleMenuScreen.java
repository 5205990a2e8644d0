/*
 * Runs the multiplayer menu and the link session that follows it. A top menu picks one of three
 * modes and a second menu picks how to connect. The code then either searches for and joins a
 * peer, waits for one, or opens a local configuration screen. handleKeys is called once per frame
 * with the pressed key bits, advances the numbered state and polls Link for the connection status;
 * paint draws what that state shows. Once connected (state 8), each frame applies the peer's last
 * message through handleMessage, builds an outgoing message and swaps it with the peer. Mode 0 is
 * a card trade over two four-slot boards; modes 1 and 2 are a ready-up screen that ends by
 * switching the game to state 21.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMenuScreen {
	
	GameCanvas game;
	/**
	 * Screen step: 0 mode menu, 1 connection menu, 2 to 7 link setup and waiting (5 is the peer
	 * list), 8 connected session, 9 disconnect notice, 10 local stats picker, 11 handed to
	 * game.update2 and game.render.
	 */
	int state;
	/**
	 * Entries for the current list: fixed text ids in states 0 and 1, page indices from pageCount
	 * upward in state 10 and mode 1, and plain positions 0..n-1 into labels in state 5.
	 */
	int[] menuItems;
	/**
	 * Selected row; in the mode 0 session also the index into the item or party list, where party
	 * entries are 13 shorts apart, so a party entry starts at cursor * 13.
	 */
	int cursor;
	/**
	 * Trade slot 0..3 under the board cursor; slots sit two per row, so 0 and 1 are the top row
	 * and 2 and 3 the bottom row.
	 */
	int column;
	/**
	 * 0, 1 or 2, taken as menuItems[cursor] - 299 in the top menu, so text ids 299, 300 and 301
	 * give modes 0, 1 and 2.
	 */
	int mode;
	/**
	 * 0 when the session was entered from state 2 and 1 when entered from state 7. Only the 0 side
	 * sends its stats or chapter in modes 1 and 2, and only it pays player.cost when a mode 2
	 * battle starts.
	 */
	int startMode;
	/**
	 * Names returned by Link.getItems, drawn in the state 5 list.
	 */
	String[] labels;
	/**
	 * Which list the trade grid browses: 0 the item list with counts, 1 the party list; key bits
	 * 0x900 flip it.
	 */
	int side;
	/**
	 * Step within the state 8 session, kept apart from game.subState; its meaning depends on mode.
	 */
	int subState;
	/**
	 * Quantity chosen in the trade count prompt, from 1 up to game.itemLevels[cursor].
	 */
	int selectedCard;
	/**
	 * Two boards of four 13-short slots: index 0 holds own offered cards, index 1 the peer's. A
	 * slot's first short is the card id, or -1 when the slot is empty; for item ids the second
	 * short is the count, and party ids fill all 13 shorts.
	 */
	short[][] boards;
	/**
	 * The 13 shorts of the card being described, filled by loadCard for the description box.
	 */
	short[] cardData;
	/**
	 * Message sent to the peer at the end of each session frame. It is rebuilt as a 2-byte zero
	 * message at the start of each state 8 call, so a code goes out only in frames that set one.
	 */
	byte[] outMessage;
	/**
	 * Last 28-byte message from the peer: the code is at [0] and the payload starts at [1].
	 */
	byte[] inMessage;
	/**
	 * Set when a linked battle is about to start and cleared by reset.
	 */
	static boolean linkedBattle;
	/**
	 * Ready marks for modes 1 and 2: [0] for this player, [1] for the peer.
	 */
	boolean []highlighted;

	public BattleMenuScreen(GameCanvas gameCanvas) {
		game = gameCanvas;
		
		boards = new short[2][52];
		cardData = new short[13];

		// Every board short starts at -1, so all eight slots begin empty.
		for(int i = 0; i < 2; i++){
			for(int j = 0; j < 52; j++){
				boards[i][j] = -1;
			}
		}
	}
	
	/**
	 * Returns to the top mode menu: restores the four top entries, clears the battle flag and
	 * ready marks, loads the two arrow images and sets the soft key icons. Boards and the link are
	 * left untouched; the paths that leave a session cancel the link first or pass through state
	 * 9.
	 */
	public void reset(){
		state = 0;
		menuItems = new int[]{
				299, 300, 301,
				102,
		};
		
		cursor = 0;
		linkedBattle = false;
		highlighted = new boolean[2];
		
		game.arrowImages = new Image[2];
		for (int i = 0; i < game.arrowImages.length; i++) {
			game.arrowImages[i] = GameCanvas.loadImage("/stro"+i+".png");
		}

		game.iconIndex = 0;
		game.choice = 1;
		game.setLeftIcon(0, 2, game.screenHeight - 2);
		game.setRightIcon(2, game.screenWidth - 2, game.screenHeight - 2);
		
		game.clearKeys();
	}

	// Link message codes: 1 accept, 2 decline, 3 card placed, 4 card removed,
	// 5 ready, 6 player stats, 7 character choice, 10 chapter sync
	public void handleKeys(int key) {
		
		// game.subState works as a frame counter. It climbs by one per call until it reaches 4 and
		// stays there while the screen takes input. Steps that set it to 5 let it climb to 8,
		// where some states reset it. It is not advanced in state 11.
		if(game.subState != 4 && state != 11){
			game.subState++;
		}
		// Kept so the end of the method can tell whether this call moved into state 9.
		int tempState = state;
		
	      if(state == 0){
	    	  	// While a dialog is open, keys only advance its script. Choice 91 sets event flag
	    	  	// 11 when its script ends. Choice 90, set below when saveFlags[0] is 0, leaves for
	    	  	// game state 11 once script 12 finishes.
	    	  	if (game.dialogOpen) {
					if (game.lastChoice == 91 && game.dialog.advanceScript(21)) {
						game.dialogOpen = false;
						game.eventFlags[11] = true;
						game.lastChoice = 99;
					}
					if (game.saveFlags[0] == 0 && game.lastChoice == 90 && game.dialog.advanceScript(12)) {
						game.setState(11);
						game.dialogOpen = false;
						game.lastChoice = 99;
					}
					return;
				}
	    	  
				cursor = game.moveCursor(cursor, 1, menuItems.length, menuItems.length, menuItems.length);
				
				if ((key & 0x10) != 0) {
					// Entry 102 leaves the menu. When the game is active and saveFlags[0] is 0,
					// dialog script 12 opens instead of a mode. Otherwise the mode is stored and
					// the connection menu (302 to 304, plus 107 for back) replaces the entries.
					if(menuItems[cursor] == 102){
						game.setState(11);
					}else if(game.active && game.saveFlags[0] == 0){
						game.dialog.loadScript(12);
						game.dialogOpen = true;
						game.lastChoice = 90;
					}else{
						// Cursor 1 picks text 300, so mode becomes 1.
						mode = menuItems[cursor] - 299;
						menuItems = new int[]{
								302, 303, 304,
								107,
						};
						
						state = 1;
						cursor = 0;
					}
					
					game.clearKeys();
				}
				
				if ((key & 0x40) != 0) {
					game.setState(11);
				}
	      } else if(state == 1){
				cursor = game.moveCursor(cursor, 1, menuItems.length, menuItems.length, menuItems.length);
				
				if ((key & (0x20|0x10)) != 0) {
					if(menuItems[cursor] == 107){
						reset();
					}else{
						// Choices 1 and 2, and choice 0 in mode 0, go through Link.sendCommand
						// with the mode appended as a digit. A result of 0 moves to state 2 +
						// cursor: choice 0 waits in state 2, choice 1 in state 3 and choice 2 in
						// state 4. Any other result shows the disconnect notice.
						if(0 == mode || 2 == cursor || 1 == cursor){
							// Choice 2 needs a previously used device; without one it falls back
							// to choice 1 and so ends in state 3.
							if (cursor == 2 && Link.getLastDevice() == null) {
								cursor = 1;
							}

							if (Link.sendCommand("B6A6CAA2C8FDB9FACAF1C6AA4B53480" + mode, cursor, true) == 0) {
								state = 2 + cursor;
								game.subState = 0;
							} else {
								state = 9;
							}
						}else{
							// Choice 0 in mode 1 opens the local picker in state 10. menuItems
							// point at generated pages: four group lines from pageCount, six tier
							// lines from pageCount + 4 and six level lines from pageCount + 10.
							if(1 == mode){
								state = 10;
								game.subState = 0;
								menuItems = new int[]{
										game.sprites.pageCount,
										game.sprites.pageCount + 4,
										game.sprites.pageCount + 10,
										
										107,
								};
								
								for(int i = 0; i < 4; i++){
									game.sprites.pages[game.sprites.pageCount + i] = TextPageRenderer.concat(game.sprites.pages[77], game.sprites.pages[30 + i]);
								}

								for(int i = 0; i < 6; i++){
									game.sprites.pages[game.sprites.pageCount + i + 4] = TextPageRenderer.concat(game.sprites.pages[78], game.sprites.pages[34 + i]);
								}

								// Level line i gets (i + 1) / 2 appended, then 5 prepended for
								// even i or 0 for odd i. For i = 2 that gives 1 and 5, which
								// matches the level (2 + 1) * 5 = 15 that state 10 stores.
								for(int i = 0; i < 6; i++){
									game.sprites.pages[game.sprites.pageCount + i + 10] = TextPageRenderer.concat(
											TextPageRenderer.appendNumber(game.sprites.pages[79], (i + 1) / 2),
											TextPageRenderer.prependNumber(i % 2 == 1 ? 0 : 5, game.sprites.pages[40])
									);
									
								}
							}else if(2 == mode){
								state = 11;
								game.initLevel2();
							}
						}
						
						game.clearKeys();
					}
				} else if ((key & 0x40) != 0) {
					reset();
				}
	      } else if(state == 3 || state == 4){
	        // Status 7 makes Link.getItems available. Each name gets an entry holding its own
	        // index; a null or empty list ends in state 9.
	        if (Link.getStatus() == 7) {
	        		labels = Link.getItems();
	        		
	        		if(labels != null && labels.length > 0) {
		        		int count = 0;
	
	        			for(int i = 0; i < labels.length; i++){
	    					count++;
	        			}
		        		
		        		menuItems = new int[count];
		        		for(int i = 0; i < count; i++){
		        			menuItems[i] = i;
		        		}
		        		
		        		state = 5;
		        		cursor = 0;
		        		game.subState = 5;
		              game.scrollOffset = 0;
	        		} else {
	        			state = 9;
	        		}
	        } else if(Link.getStatus() == 0){
	            // CONNECTION ERROR OCCURED //
	        		state = 9;
	        } else {  
	          // Back cancels only once the wait panel is fully shown (counter at 4).
	          if((key & 0x40) != 0) {
	            // BACK KEY WAS PRESSED //
	            if(game.subState == 4) {
	              Link.cancel();
	              state = 9;
	        		  game.clearKeys();
	            }
	          }
	        }
	      } else if(state == 2){
	        // Status 6 starts the session as the startMode 0 side, in step 0 with the item list,
	        // and loads the description for itemIds2[cursor].
	        if (Link.getStatus() == 6) {
	            game.iconIndex = 0;
	            startMode = 0;
	            state = 8;
	            game.subState = 0;
	            column = 0;
	            side = 0;
	            subState = 0;
	            game.scrollOffset = 0;
	            loadCard(game.itemIds2[cursor], null, cursor);
	        } else if(Link.getStatus() == 0){
	            // CONNECTION ERROR OCCURED //
	        		state = 9;
	        } else {  
	          if((key & 0x40) != 0) {
	            // BACK KEY WAS PRESSED //
	            if(game.subState == 4) {
	              Link.cancel();
	              state = 9;
	        		  game.clearKeys();
	            }
	          }
	        }
	      } else if(state == 7){
				// A finished closing count restarts the wait panel.
				if(game.subState == 8){
					game.subState = 0;
				}
				
		        // Status 8 starts the session as the startMode 1 side, with the same resets as
		        // state 2.
		        if (Link.getStatus() == 8) {
		        		startMode = 1;
		            state = 8;
		            game.subState = 0;
		            column = 0;
		            side = 0;
		            subState = 0;
		            game.scrollOffset = 0;
		            loadCard(game.itemIds2[cursor], null, cursor);
		        } else if(Link.getStatus() == 0){
		            // CONNECTION ERROR OCCURED //
		        		state = 9;
		        } else {  
		          if((key & 0x40) != 0) {
		            // BACK KEY WAS PRESSED //
		            Link.cancel();
		            state = 9;
		    		game.clearKeys();
		          }
		        }
			  } else if(state == 5){
				  if(game.subState == 8){
						game.subState = 0;
					}
				  
			        // The visible list holds 9 rows, and scrollOffset keeps the cursor within rows
			        // scrollOffset..scrollOffset + 8. With 12 names, up from 0 wraps to 11 and
			        // sets the offset to 12 - 9 = 3.
			        if (game.subState == 4) {
			          // ITEM LIST //
			          if((key & 1) != 0){
			            // ITEM LIST UP KEY WAS PRESSED //
			            if(cursor == 0) {
			            		cursor = menuItems.length - 1;
			        		    if(menuItems.length > 9){
			                    game.scrollOffset = menuItems.length - 9;
			                }
			                        
			            } else {
			              --cursor;
			              if(cursor < game.scrollOffset){
			                --game.scrollOffset;
			              }
			            }
			              
			            game.clearKeys();
			          } else if((key & 2) != 0){
			            // ITEM LIST DOWN KEY WAS PRESSED //
			            if(cursor == menuItems.length - 1){
			            		cursor = 0;
		                    game.scrollOffset = 0;
			            } else {
			              ++cursor;
		                  // Down from row 8 with offset 0 gives cursor 9 >= 0 + 9, so the offset
		                  // becomes 1.
		                  if(cursor >= game.scrollOffset + 9){
		                    ++game.scrollOffset;
		                  }
			            }
			            
			            game.clearKeys();
			          } else if((key & 0x10) != 0 || (key & 0x20) != 0){
			            // ITEM LIST SELECT KEY WAS PRESSED //
			            if(Link.selectItem(cursor) == 0) {
			              state = 6;
			              game.subState = 5;
			            } else {
			              // CONNECTION ERROR OCCURED //
			              state = 9;
			            }
			            game.clearKeys();
			          } else if((key & 0x40) != 0){
			            // BACK KEY WAS PRESSED //
			            Link.cancel();
			            state = 9;
			    		game.clearKeys();
			          }
			        }
			  } else if(state == 6){
				  if(game.subState == 8){
						game.subState = 0;
					}
				  
		          // Status 5 leads to state 7, which then waits for status 8.
		          if(Link.getStatus() == 5) {
		            state = 7;
		          } else if(Link.getStatus() == 0){
		            // CONNECTION ERROR OCCURED //
		        	  state = 9;
		          }
		  
		          if((key & 0x40) != 0) {
		            // BACK KEY WAS PRESSED //
		            if(game.subState == 4) {
		              Link.cancel();
		              state = 9;
		      		  game.clearKeys();
		            }
		          }
			  } else if(state == 11){
				  // game.update2 drives this state. If state is 2 afterwards, the connection
				  // command is sent as choice 0, the same way state 1 sends it.
				  game.update2();
				  
				  if(state == 2){
					  game.subState = 0;
			    		if (Link.sendCommand("B6A6CAA2C8FDB9FACAF1C6AA4B53480" + mode, 0, true) == 0) {
							state = 2;
			    		} else {
			    			state = 9;
			    		}
				  }
			  } else if(state == 8){
				// Each session frame starts from code 0.
				outMessage = new byte[2];
				outMessage[0] = (byte)0x00;
				
				// Applies the peer message received in the previous frame before any step reads
				// inMessage.
				handleMessage();
				
				if(game.subState == 4){
				  switch(mode){
				  case 0:
					    // oldCursor lets the step reload the description only when the cursor
					    // moved; -1 forces a reload after switching lists.
					    int oldCursor = cursor;
						switch(subState){
						case 0:
							// Bits 0x100 or 0x800 swap between the item and party lists and flip
							// the tab highlight.
							if((key & 0x900) != 0){
								game.scrollOffset = 0;
								side ^= 1;
								oldCursor = -1;
								cursor = 0;
								game.choice = game.choice > 0 ? 0 : 1;
								game.clearKeys();
							}
							
							// Cursor below 7 is the grid's top row, so the up bit there moves onto
							// the own board at slot 0.
							if(cursor < 7 && (key & 1) != 0){
								subState = 1;
								column = 0;
								game.scrollOffset = 0;
									loadCard(boards[0][0], boards[0], 0);
								game.clearKeys();
						    
							}else if(side == 0){
								// The grid is 7 wide and 3 tall. A party entry is 13 shorts, so
								// partyIds.length / 13 is the party capacity.
								cursor = game.moveCursor(cursor, 7, 3, game.itemCount, game.itemIds2.length);
								
								if(cursor != oldCursor){
									loadCard(game.itemIds2[cursor], null, cursor);
								}
							}else{
								cursor = game.moveCursor(cursor, 7, 3, game.partyCount, game.partyIds.length / 13);
								
								if(cursor != oldCursor){
									loadCard(game.partyIds[cursor * 13], game.partyIds, cursor * 13);
								}
							}
							
							// Select on a described card opens the count prompt only when the own
							// board has a free slot. The loop stops at the first free slot; with
							// all four taken, nothing opens.
							if((key & 0x10) != 0){
								if(game.map.namePage != -1){
								  for(int i = 0; i < 4; ++i){
								    if(boards[0][i * 13] != -1){
								    	// SLOT ALREADY TAKEN //
								    	continue;
								    }
	
								    game.subState = 0;
								    
								    selectedCard = 1;
								    
								    game.sprites.pages[game.sprites.pageCount] = TextPageRenderer.concat(TextPageRenderer.concat(TextPageRenderer.concat(game.sprites.pages[106], game.sprites.pages[218]), game.itemNames.pages[game.map.namePage]), game.sprites.pages[170]);
								    game.sprites.pages[game.sprites.pageCount + 2] = TextPageRenderer.concat(TextPageRenderer.appendNumber(game.sprites.pages[218], selectedCard), game.sprites.pages[150]);
								    game.sprites.pages[game.sprites.pageCount + 1] = TextPageRenderer.appendNumber(game.sprites.pages[153], selectedCard);
								    
								    subState = 3;
								    break;
								  }
								  
								  game.clearKeys();
								}
							}else if((key & 0x20) != 0){
								// 0x20 opens the ready prompt and 0x40 the leave prompt. Both set
								// the counter to 5; it climbs to 8 and the mode 0 else-branch sets
								// it back to 4.
								game.sprites.pages[game.sprites.pageCount] = TextPageRenderer.concat(game.sprites.pages[106], game.sprites.pages[218]);
								subState = 5;
								game.subState = 5;
								
								game.clearKeys();
							}else if((key & 0x40) != 0){
								game.sprites.pages[game.sprites.pageCount] = TextPageRenderer.concat(TextPageRenderer.concat(game.sprites.pages[106], game.sprites.pages[216]), game.sprites.pages[170]);
								subState = 10;
								game.subState = 5;
								
								game.clearKeys();
							}
							
							break;
						
						case 1:
						case 2:
							// Moving left from own column 0 gives -1 + 2 = 1 and switches to the
							// other board. From column 2 it gives 1 + 2 = 3 on the other board, so
							// the row is kept.
							int oldColumn = column;
							if((key & 4) != 0){
								column--;
								if(column == -1 || column == 1){
									column += 2;
									
									if(subState == 1){
										subState = 2;
									}else{
										subState = 1;
									}
								}
	
								game.clearKeys();
							}else if((key & 8) != 0){
								// Moving right from column 1 gives 2 - 2 = 0, and from column 3
								// gives 4 - 2 = 2, each on the other board.
								column++;
								if(column == 2 || column == 4){
									column -= 2;
									
									if(subState == 1){
										subState = 2;
									}else{
										subState = 1;
									}
								}
	
								game.clearKeys();
							}else if((key & 1) != 0){
								// The up bit keeps the column side and moves to the top row: 2
								// becomes 0 and 3 becomes 1.
								column = column % 2;

								game.clearKeys();
							}else if((key & 2) != 0){
								// Down from the bottom row leaves the boards for the list at
								// cursor 0; from the top row it moves to column + 2.
								if(column > 1){
									subState = 0;
									cursor = 0;
								}else{
									column += 2;
								}
	
								game.clearKeys();
							}
							
							// subState 1 reads board 0 and subState 2 reads board 1.
							if(oldColumn != column){
								loadCard(boards[subState - 1][column * 13], boards[subState - 1], column * 13);
							}
							
							if((key & 0x10) != 0){
								// Only own slots can be taken back. The card returns to its list:
								// party ids in 2816..8191 with all 13 shorts, other ids with the
								// count from short 1. The slot is then cleared, map.load(null, -1)
								// empties the description, and code 4 with the slot tells the peer
								// to clear its copy.
								if(subState == 1){
									short keyCard = boards[0][column * 13];
									if(keyCard != -1){
										if(keyCard >= 2816 && keyCard < 8192){
											game.addCardToList(keyCard, game.partyIds, game.partyCount, 1, null, boards[0], column * 13);
										}else{
											game.addCardToList(keyCard, game.itemIds2, game.itemCount, boards[0][column * 13 + 1], game.itemLevels, null, 0);
										}
										
										for(int i = 0; i < 13; i++){
											boards[0][column * 13 + i] = -1;
										}
										
										game.map.load(null, -1);
	
										outMessage[0] = (byte)0x04;
										outMessage[1] = (byte)column;
									}
									
									game.clearKeys();
								}
								break;
							}else if((key & 0x20) != 0){
								game.sprites.pages[game.sprites.pageCount] = TextPageRenderer.concat(game.sprites.pages[106], game.sprites.pages[218]);
								subState = 5;
								game.subState = 5;
								
								game.clearKeys();
							}else if((key & 0x40) != 0){
								game.sprites.pages[game.sprites.pageCount] = TextPageRenderer.concat(TextPageRenderer.concat(game.sprites.pages[106], game.sprites.pages[216]), game.sprites.pages[170]);
								subState = 10;
								game.subState = 5;
								
								game.clearKeys();
							}
							
							break;
						case 3:
							// Count prompt, item list only. Bit 4 decrements and wraps 1 to the
							// maximum; bit 8 increments and wraps the maximum to 1; bit 1 jumps to
							// the maximum and bit 2 to 1. With a maximum of 3, three decrements
							// from 1 give 3, 2, 1.
							if((key & 4) != 0){
							  if(side == 0){
								if(selectedCard == 1){
							      selectedCard = game.itemLevels[cursor];
								}else{
								  --selectedCard;
								}
								
								game.sprites.pages[game.sprites.pageCount + 2] = TextPageRenderer.concat(TextPageRenderer.appendNumber(game.sprites.pages[218], selectedCard), game.sprites.pages[150]);
								game.sprites.pages[game.sprites.pageCount + 1] = TextPageRenderer.appendNumber(game.sprites.pages[153], selectedCard);
								
								game.clearKeys();
							  }
							} else if((key & 8) != 0){
							  if(side == 0){
							    if(selectedCard == game.itemLevels[cursor]){
								  selectedCard = 1;
								}else{
								  ++selectedCard;
							    }
								
								game.sprites.pages[game.sprites.pageCount + 2] = TextPageRenderer.concat(TextPageRenderer.appendNumber(game.sprites.pages[218], selectedCard), game.sprites.pages[150]);
								game.sprites.pages[game.sprites.pageCount + 1] = TextPageRenderer.appendNumber(game.sprites.pages[153], selectedCard);
								game.clearKeys();
							  }
							} else if((key & 1) != 0){
							  if(side == 0){
							    selectedCard = game.itemLevels[cursor];
								
								game.sprites.pages[game.sprites.pageCount + 2] = TextPageRenderer.concat(TextPageRenderer.appendNumber(game.sprites.pages[218], selectedCard), game.sprites.pages[150]);
								game.sprites.pages[game.sprites.pageCount + 1] = TextPageRenderer.appendNumber(game.sprites.pages[153], selectedCard);
								game.clearKeys();
							  }
							} else if((key & 2) != 0){
							  if(side == 0){
								selectedCard = 1;
								
								game.sprites.pages[game.sprites.pageCount + 2] = TextPageRenderer.concat(TextPageRenderer.appendNumber(game.sprites.pages[218], selectedCard), game.sprites.pages[150]);
								game.sprites.pages[game.sprites.pageCount + 1] = TextPageRenderer.appendNumber(game.sprites.pages[153], selectedCard);
								game.clearKeys();
							  }
							} else if((key & (0x20|0x10)) != 0){
							  // SEARCH FOR EMPTY CARD SLOT //
							  for(int i = 0; i < 4; ++i){
								if(boards[0][i * 13] != -1){
								  // SLOT ALREADY TAKEN //
								  continue;
								}
								
								// An item slot stores the id and the chosen count, and that count
								// leaves the list. A party card copies all 13 shorts and removes
								// one entry. The description is reloaded because another entry may
								// now sit at cursor.
								if(side == 0){
								  boards[0][i * 13] = game.itemIds2[cursor];
								  boards[0][i * 13 + 1] = (short)selectedCard;
								  
								  game.removeCardFromList(game.itemIds2, cursor, game.itemCount, selectedCard, game.itemLevels);
								  
								  loadCard(game.itemIds2[cursor], null, cursor);
								} else {
								  for(byte j = 0; j < 13; ++j){
								    boards[0][i * 13 + j] = game.partyIds[cursor * 13 + j];
								  }
								  
								  game.removeCardFromList(game.partyIds, cursor, game.partyCount, 1, null);
								  
								  loadCard(game.partyIds[cursor * 13], game.partyIds, cursor * 13);
								}
								
								// Code 3 message: byte 1 is the slot and bytes 2..27 hold the 13
								// shorts high byte first, 28 bytes in all. Id 2816 (0x0B00)
								// becomes 0x0B, 0x00.
								outMessage = new byte[7 * 4];
								outMessage[0] = (byte)0x03;
								outMessage[1] = (byte)i;
								for (int j = 0; j < 13; j++) {
									outMessage[2 + j * 2] = (byte) ((boards[0][i * 13 + j] >> 8) & 0xff);
									outMessage[2 + j * 2 + 1] = (byte) (boards[0][i * 13 + j] & 0xff);
								}
								break;
							  }
							  
							  // Closes the prompt whether or not a slot was found; step 4 returns
							  // to the list once the counter is back at 4.
							  game.subState = 5;
							  subState = 4;
							  game.clearKeys();
							} else if((key & 0x40) != 0){
							  game.subState = 5;
							  subState = 4;
							  game.clearKeys();
							}
							break;
						case 4:
							subState = 0;
							break;
						// Ready prompt: confirm moves on to waiting for the peer.
						case 5:
							if((key & (0x20|0x10)) != 0){
								subState = 6;
								game.clearKeys();
							}else if((key & 0x40) != 0){
								game.subState = 5;
								subState = 4;
								game.clearKeys();
							}
							break;
						case 6:
							// Sends code 5 each frame while waiting, and a 5 from the peer moves
							// on. A board change from the peer (3 or 4), or the back key, returns
							// to the ready prompt.
							outMessage[0] = (byte)0x05;
							
							if(inMessage[0] == 5){
								subState = 7;
							}else if(inMessage[0] == 3 || inMessage[0] == 4 || (key & 0x40) != 0){
								game.sprites.pages[game.sprites.pageCount] = TextPageRenderer.concat(game.sprites.pages[106], game.sprites.pages[218]);
								subState = 5;
								game.clearKeys();
							}
							break;
						case 7:
							// Counts the peer's offered cards by kind, so the lists can be checked
							// for room before accepting.
							int partyCount = 0, itemCount = 0;
							for(int i = 0; i < 4; i++){
								short cardId = boards[1][i * 13];
								if(cardId != -1){
									if(cardId >= 2816 && cardId < 8192){
										partyCount++;
									}else{
										itemCount++;
									}
								}
							}
							
							// Code 1 goes out while there is room. The peer's 2 leads to the
							// decline notice. The peer's 1 adds the peer cards to own lists, moves
							// to step 9 and saves. Own offered cards left the lists when they were
							// placed, so none come back here.
							outMessage[0] = (byte)0x01;
							
							if(game.countEmptySlotsBefore(game.partyIds, game.partyCount, 13) >= partyCount && game.countEmptySlotsBefore(game.itemIds2, game.itemCount, 1) >= itemCount){
								
								if(inMessage[0] == 2){
									subState = 8;
								}else if(inMessage[0] == 1){
									for(int i = 0; i < 4; i++){
										short cardId = boards[1][i * 13];
										if(cardId != -1){
											if(cardId >= 2816 && cardId < 8192){
												game.addCardToList(cardId, game.partyIds, game.partyCount, 1, null, boards[1], i * 13);
											}else{
												game.addCardToList(cardId, game.itemIds2, game.itemCount, boards[1][i * 13 + 1], game.itemLevels, null, 0);
											}
										}
									}
									
									subState = 9;
									game.saveGame();
								}
							}else{
								// Without room for the peer cards, code 2 is sent and the decline
								// notice shows.
								outMessage[0] = (byte)0x02;
								subState = 8;
							}
							break;
						case 8:
							if(subState == 8){
								// Code 2 keeps going out while the notice is shown; any key closes
								// it.
								outMessage[0] = (byte)0x02;
							}
							
							if(key != 0){
								game.subState = 5;
								subState = 4;
								game.clearKeys();
							}
							break;
						case 9:
							// Success notice: both boards are emptied, so state 9 has nothing to
							// return, and code 1 keeps going out until a key closes the notice.
							for(int i = 0; i < 2; i++){
								for(int j = 0; j < 52; j++){
									boards[i][j] = -1;
								}
							}
							
							outMessage[0] = (byte)0x01;
							
							if(key != 0){
								game.subState = 5;
								subState = 4;
								game.clearKeys();
							}
							break;
						case 10:
							// Leave prompt: confirm goes to state 9, which returns own board
							// cards; back closes the prompt.
							if((key & (0x020|0x10)) != 0){
								state = 9;
								Link.cancel();
								
								game.clearKeys();
							}else if((key & 0x40) != 0){
								game.subState = 5;
								subState = 4;
								game.clearKeys();
							}
							break;
						}
						break;
				  case 1:
				  case 2:
					switch(subState){
					  case 0:
						// Character choice: code 7 carries own unitType each frame. The peer's 7
						// updates the ally and clears its ready mark; the peer's 5 sets that mark.
						outMessage[0] = (byte)0x07;
						outMessage[1] = (byte)GameScreen.player.unitType;
						
						if(inMessage[0] == 7){
							highlighted[1] = false;
							GameScreen.ally.unitType = inMessage[1];
						}else if(inMessage[0] == 5){
							highlighted[1] = true;
						}
						
						if((key & 4) != 0){
							// With actorIndex -1 there are three unit types, and stepping back
							// adds 2 mod 3, so 0 becomes 2. Otherwise there are two types and both
							// directions toggle.
							if(GameCanvas.actorIndex == -1){
								GameScreen.player.unitType = (short)((GameScreen.player.unitType + 3 - 1) % 3);
							}else{
								GameScreen.player.unitType = (short)((GameScreen.player.unitType + 1) % 2);
							}
							
							game.clearKeys();
							break;
						}else if((key & 8) != 0){
							if(GameCanvas.actorIndex == -1){
								GameScreen.player.unitType = (short)((GameScreen.player.unitType + 1) % 3);
							}else{
								GameScreen.player.unitType = (short)((GameScreen.player.unitType + 1) % 2);
							}
							
							game.clearKeys();
							break;
						}else if((key & (0x20|0x10)) != 0){
							// Confirm marks this player ready and moves to the step that sends 5.
							highlighted[0] = true;
							subState = 1;
							
							game.clearKeys();
							break;
						}
						
						// Back leaves the link; reset puts state back at 0, and the break skips
						// the tab keys.
						if((key & 0x40) != 0){
							Link.cancel();
							
							reset();
							break;
						}
						
						if(2 == mode){
						
							// Mode 2 pages through tabs 1..tabPageCount, wrapping at both ends.
							if((key & 0x100) != 0){
								--game.tabPage;
							
								if(game.tabPage < 1){
									game.tabPage = game.tabPageCount;
								}
	
								game.clearKeys();
							}else if((key & 0x800) != 0){
								++game.tabPage;
							
								if(game.tabPage > game.tabPageCount){
									game.tabPage = 1;
								}
	
								game.clearKeys();
							}
						}
						
					break;
					
					case 1:
						// Ready wait: back withdraws and the peer's 5 starts the battle. A peer 7
						// with a unitType other than the recorded ally's means the peer changed
						// its choice, so both marks drop.
						outMessage[0] = (byte)0x05;                

						if((key & 0x40) != 0){
							highlighted[0] = false;
							subState = 0;
							
							game.clearKeys();
							break;
						}
						
						if(inMessage[0] == 5){ 
			                  subState = 2;
			            }else if(inMessage[0] == 7 && GameScreen.ally.unitType != inMessage[1]){
			            	highlighted[0] = false;
			            	highlighted[1] = false;
			            	subState = 0;
			            }
			        	
		          break;
		          
	          case 2:
				// Starting the battle: mode 1 resets several player fields, while in mode 2 the
				// startMode 0 side pays player.cost. The return skips the final send and receive
				// and the state 9 check.
				linkedBattle = true;
				
	        	if(mode == 1){
					game.player.loopStart = -1;
					game.player.typeId = -1;
					game.player.stateA = 0;
					game.player.offsetX = 1;
					game.player.offsetY = 1;
					game.player.stateB = 0;
				}else if(startMode == 0){
				  game.gold -= game.player.cost;
				}
				
				GameScreen.player.enabled = false;
				GameScreen.ally.enabled = false;
				
				game.setState(21);
	          	return;
	          default:
	        	  break;
	          }
				
	          break;
	          
			  default:
				  break;
			  }
				} else {
				  // Runs while the panel counter is not at 4.
				  switch(mode){
				  case 0:
					  // In mode 0, a closing prompt whose counter reaches 8 goes straight back to
					  // 4 instead of restarting at 0.
					  if(subState == 4 || subState == 5 || subState == 10){
						  if(game.subState == 8){
							  game.subState = 4;
						  }
					  }
					  break;
				  case 1:
					  // Mode 1 opening frames: the startMode 0 side sends code 6 with its group,
					  // tier and level. The other side has those values in game.player once
					  // handleMessage has answered a 6 with code 1. Either side then builds three
					  // pages; level 15 shows as 15 / 10 = 1 and 15 % 10 = 5.
					  if(subState == 0 && game.subState < 4){
						  if(startMode == 0){
							  outMessage = new byte[4];
							  outMessage[0] = (byte)0x06;
							  outMessage[1] = game.player.group;
							  outMessage[2] = game.player.tier;
							  outMessage[3] = game.player.level;
						  }
						  
						  if(startMode == 0 || outMessage[0] == 1){
							  menuItems = new int[]{
									  game.sprites.pageCount,
									  game.sprites.pageCount + 1,
									  game.sprites.pageCount + 2,
							  };
							  
							  game.sprites.pages[game.sprites.pageCount] = TextPageRenderer.concat(game.sprites.pages[77], game.sprites.pages[30 + game.player.group]);
							  game.sprites.pages[game.sprites.pageCount + 1] = TextPageRenderer.concat(game.sprites.pages[78], game.sprites.pages[34 + game.player.tier]);
							  game.sprites.pages[game.sprites.pageCount + 2] = TextPageRenderer.concat(
									  TextPageRenderer.appendNumber(game.sprites.pages[79], game.player.level / 10),
									  TextPageRenderer.prependNumber(game.player.level % 10, game.sprites.pages[40])
							  );
						  }
					  }
					  break;
				  case 2:
					  // Mode 2 opening frames: the startMode 0 side sends code 10 with
					  // chapterIndex and altStyle. Any side that has them shows message page
					  // typeId * 2 + 1.
					  if(subState == 0 && game.subState < 4){
						  if(startMode == 0){
							  outMessage = new byte[3];
							  outMessage[0] = (byte)0x0A;
							  outMessage[1] = (byte)game.chapterIndex;
							  outMessage[2] = (byte)(game.altStyle ? 1 : 0);
						  }
						  
						  if(startMode == 0 || outMessage[0] == 1){
							  game.setReady(false);
							  game.messageBox.selectedPage = -1;
							  game.messageBox.showPage(game.player.typeId * 2 + 1);
						  }
						  
						  game.iconIndex = 0;
					  }
					  break;
				  default:
					  break;
				  }
				}
				
				// exchange state with the peer every frame
				if(!Link.send(outMessage)){
					state = 9;
				}else{
					// Sized to fit the largest message, the 28-byte code 3.
					inMessage = new byte[28];
					if(!Link.receive(inMessage, 30000)){
						state = 9;
					}
				}
	      } else if(state == 9){
				// Cleanup runs once the notice panel is up. Mode 0 gives own offered cards back to
				// their lists and empties both boards, so later frames find nothing to return.
				// Mode 2 drops the chapter data. Any key then returns to the top menu.
				if(game.subState == 4){
					switch(mode){
					case 0:
						// RETURN OWN CARDS FROM THE BOARD //
						for(int i = 0; i < 4; i++){
							short cardId = boards[0][i * 13];
							if(cardId != -1){
								if(cardId >= 2816 && cardId < 8192){
									game.addCardToList(cardId, game.partyIds, game.partyCount, 1, null, boards[0], i * 13);
								}else{
									game.addCardToList(cardId, game.itemIds2, game.itemCount, boards[0][i * 13 + 1], game.itemLevels, null, 0);
								}
							}
						}
						for(int i = 0; i < 2; i++){
							for(int j = 0; j < 52; j++){
								boards[i][j] = -1;
							}
						}
						break;
					case 2:
						 game.chapterData = null;
						break;
					default:
						break;
					}
					
					if(key != 0){
						reset();
					}
				}
		  } else if(state == 10){
				// Local picker for mode 1: the left and right bits step the current line through
				// its page range with wrap, and select or back start closing the panel. When the
				// counter hits 8, the choice is applied.
				if(game.subState == 4){
					if((key & 0x30) != 0){
						game.subState++;
						game.clearKeys();
					}else if((key & 4) != 0){
						if(cursor == 2){
							// The level range is 6 pages from pageCount + 10; adding 5 mod 6 steps
							// back, so offset 0 becomes 5.
							menuItems[cursor] = game.sprites.pageCount + 10 + (menuItems[cursor] - game.sprites.pageCount - 10 + 5) % 6;
						}else if(cursor == 0){
							// The group range is 4 pages; adding 3 mod 4 steps back, so offset 0
							// becomes 3.
							menuItems[cursor] = game.sprites.pageCount + (menuItems[cursor] - game.sprites.pageCount + 3) % 4;
						}else if(cursor == 1){
							menuItems[cursor] = game.sprites.pageCount + 4 + (menuItems[cursor] - game.sprites.pageCount - 4 + 5) % 6;
						}
						game.clearKeys();
					}else if((key & 8) != 0){
						if(cursor == 2){
							menuItems[cursor] = game.sprites.pageCount + 10 + (menuItems[cursor] - game.sprites.pageCount - 10 + 1) % 6;
						}else if(cursor == 0){
							menuItems[cursor] = game.sprites.pageCount + (menuItems[cursor] - game.sprites.pageCount + 1) % 4;
						}else if(cursor == 1){
							menuItems[cursor] = game.sprites.pageCount + 4 + (menuItems[cursor] - game.sprites.pageCount - 4 + 1) % 6;
						}
						game.clearKeys();
					}else if((key & 0x40) != 0){
						// Back sets cursor 3, so the closing step returns to the connection menu
						// instead of applying the choice.
						game.subState++;
						cursor = 3;
						game.clearKeys();
					}else{
						cursor = game.moveCursor(cursor, 1, menuItems.length, menuItems.length, menuItems.length);
					}
				}else if(game.subState == 8){
					game.subState = 0;
					
					if(cursor == 3){
						mode = 1;
						menuItems = new int[]{
								302, 303, 304,
								107,
						};
						state = 1;
						cursor = 0;
					}else{
						// Page offsets become the values: group is its offset, tier its offset and
						// level (offset + 1) * 5, so offset 2 gives 15. The connection command is
						// then sent as choice 0 and the code waits in state 2.
						game.player.group = (byte)(menuItems[0] - game.sprites.pageCount);
						game.player.tier = (byte)(menuItems[1] - game.sprites.pageCount - 4);
						game.player.level = (byte)((menuItems[2] - game.sprites.pageCount - 10 + 1) * 5);
						
						if (Link.sendCommand("B6A6CAA2C8FDB9FACAF1C6AA4B53480" + mode, 0, true) == 0) {
							state = 2;
						} else {
							state = 9;
						}
					}
				}
		  }
	      
	      // Any move into state 9 restarts the panel counter and cancels the link, so the branches
	      // above only need to set the state.
	      if(tempState != 9 && state == 9){
	        game.subState = 0;
	        Link.cancel();
	      }
	}

  
  /**
   * Draws the current state. Most panels appear only while game.subState is 4, so they stay hidden
   * while the counter climbs or closes.
   */
  public void paint(Graphics g){
    switch(this.state){
    case 0:
    case 1:{
    		game.drawTitle(g, 5);

	    	game.drawOptionList(g, menuItems, 30, 60, 26, 0, menuItems.length, 1, cursor, 0, 4 * game.rowSpacing, 0, false, null);
	    	

			if(state == 0){
				// State 0 shows hint page 229 + cursor; state 1 shows 305 + cursor except on the
				// back entry.
				game.sprites.drawPageAt(g, 229+cursor, 0, game.screenWidth / 2, game.screenHeight - 80 + 30, true, Graphics.TOP|Graphics.HCENTER);
			}else if(cursor != 3){
				game.sprites.drawPageAt(g, 305+cursor, 0, 20, game.screenHeight - 80 + 20, true, -1);
			}
			
			game.dialog.paintSubtitle(g);
    }
	  break;
	  
	  case 6:
	  case 2:
	  case 7:
		  // Wait panel with page 211 for states 2, 6 and 7; states 3 and 4 use page 212.
		  if(game.subState == 4){
				game.drawPanel(g, game.screenWidth / 2 - 60, game.screenHeight / 2 - 30, game.screenWidth / 2 + 60, game.screenHeight / 2 + 30, false);
				game.sprites.drawPageAt(g, 211, 0, game.screenWidth / 2, game.screenHeight / 2, true, Graphics.BOTTOM|Graphics.HCENTER);
			}
		  break;
	  
	  case 3:
	  case 4:
	    if(game.subState == 4){
		  game.drawPanel(g, game.screenWidth / 2 - 60, game.screenHeight / 2 - 30, game.screenWidth / 2 + 60, game.screenHeight / 2 + 30, false);
		  game.sprites.drawPageAt(g, 212, 0, game.screenWidth / 2, game.screenHeight / 2, true, Graphics.BOTTOM|Graphics.HCENTER);
	    }
	    break;
	  
	  case 5:
		  if(game.subState > 4 || game.subState < 4){
			  break;
		  }
		  // ITEM LIST //
		  int listLength = 9;
		  // Draws at most 9 rows starting at scrollOffset, with the cursor row in a different
		  // color.
		  if(menuItems.length <= listLength){
			  listLength = menuItems.length;
		  }

		  for(int i = 0; i < listLength; i++){
	  		game.drawBar(g, game.screenWidth / 2 - 90, game.screenHeight / 2 - 110 + i * 25, 180, game.scrollOffset + i == cursor);
	  
			if(game.scrollOffset + i == cursor){
			  g.setColor(0xfcff03);
			} else {
			  g.setColor(0x888888);
			}

		  g.drawString(labels[menuItems[game.scrollOffset + i]], game.screenWidth / 2, game.screenHeight / 2 - 110 + i * 25 + 5, Graphics.HCENTER|Graphics.TOP);
		  }
		  break;
	  case 8:	
		switch(mode){
		case 0:
			if(game.subState == 4){
			  if(side == 0){
			    // Grid of 7 columns by 3 rows: the highlight sits at column cursor % 7 and row
			    // cursor / 7, and -1 hides it while the board cursor is active.
			    game.drawGridView(g, 30, 127, 24, 24, 3, 7, game.scrollOffset, game.itemCount, ((subState == 1 || subState == 2) ? -1 : (cursor % 7)), cursor / 7, game.itemLevels, game.itemIds2);
			  
			  } else {
			    game.drawGridView(g, 30, 127, 24, 24, 3, 7, game.scrollOffset, game.partyCount, ((subState == 1 || subState == 2) ? -1 : (cursor % 7)), cursor / 7, null, game.partyIds);
			  }
			  
			  game.drawMenuTabs(g, 30, 126, game.choice, 2, 0);
			} else if(subState != 0){
			  if(side == 0){
			    game.drawGridView(g, 30, 127, 24, 24, 3, 7, game.scrollOffset, game.itemCount, ((subState == 1 || subState == 2) ? -1 : (cursor % 7)), cursor / 7, game.itemLevels, game.itemIds2);
			  
			  } else {
			    game.drawGridView(g, 30, 127, 24, 24, 3, 7, game.scrollOffset, game.partyCount, ((subState == 1 || subState == 2) ? -1 : (cursor % 7)), cursor / 7, null, game.partyIds);
			  }
			  
			  game.drawMenuTabs(g, 30, 126, game.choice, 2, 0);
			  
			  if(subState == 3){
				  
			  } else if(subState == 10){
				  
			  } else if(subState == 4){
				  
			  } else if(subState == 5){
				  
			  }
			}
          
            // The boards show while the panel is up or during steps above 2.
            if(game.subState == 4 || subState > 2){
			  // TRADE SLOTS //
			  int color = 0;
			    for(int i = 0; i < 4; i++){
			      // CARD CONTAINER FRAME //
			    	game.drawCursor(g, 40 + (i % 2) * 24, 54 + (i / 2) * 24, false);
				    // Own board is on the left at x 40 and the peer board at screenWidth - 88.
				    // Slot i sits in column i % 2 and row i / 2 of 24-pixel cells, so slot 3 is
				    // bottom right.
				    game.drawCursor(g, 40 + (i % 2) * 24, 54 + (i / 2) * 24, subState == 1 && column == i);
				    
				    short cardId = boards[0][i * 13];            
				    game.drawTile(g, cardId, 40 + (i % 2) * 24 + 5, 54 + (i / 2) * 24 + 4);
				    
				    // Counts are drawn only for item ids (0..2815, or 8192 and up); party ids and
				    // empty slots get none.
				    if((cardId >= 0 && cardId < 2816) || cardId >= 8192){
				    	game.drawNumber(g, 40 + (i % 2) * 24 + 24, 53 + (i / 2) * 24 + 24, boards[0][i * 13 + 1], 4);
				    }
			      
			      // CARD CONTAINER FRAME //
			      game.drawCursor(g, game.screenWidth - 88 + (i % 2) * 24, 54 + (i / 2) * 24, false);
				    game.drawCursor(g, game.screenWidth - 88 + (i % 2) * 24, 54 + (i / 2) * 24, subState == 2 && column == i);
			      
			        cardId = boards[1][i * 13];
			        game.drawTile(g, cardId, game.screenWidth - 88 + (i % 2) * 24 + 5, 54 + (i / 2) * 24 + 4);
					if((cardId >= 0 && cardId < 2816) || cardId >= 8192){
					    game.drawNumber(g, game.screenWidth - 88 + (i % 2) * 24 + 24, 53 + (i / 2) * 24 + 24, boards[1][i * 13 + 1], 4);
					}
			    }
			  
			  // CARD DESCRIPTION BOX //
			  if(game.map.namePage != -1){
			    // map.attribute 4..8 uses the info layout; other cards use the item panel.
			    if(game.map.attribute >= 4 && game.map.attribute < 9){
					game.drawItemInfo(g, cardData, 0, game.map.type, 0);
			    
			    } else {
			    	game.drawItemPanel(g, cardData, 0, 10, game.screenHeight - 80, 1, 1);
			    
			    }
			  }
                
				  // Prompt overlays by step: 3 count, 10 leave, 5 ready, 6 waiting, 8 declined, 9
				  // done.
				  if(game.subState == 4){
					  if(subState == 3){
						  game.drawPanelByState(g, 1);
					  }else if(subState == 10){
						  game.drawPanel(g, 40, 115, game.screenWidth - 40, 235, false);
						  game.sprites.drawPageAt(g, game.sprites.pageCount, 0, game.screenWidth / 2 - game.rowSpacing / 2, 130, true, Graphics.TOP|Graphics.HCENTER);
					  }else if(subState >= 5){
						  game.drawPanel(g, 40, 115, game.screenWidth - 40, 235, false);
						  if(subState == 5){
							  game.sprites.drawPageAt(g, game.sprites.pageCount, 0, game.screenWidth / 2, 120, true, Graphics.TOP|Graphics.HCENTER);
							  game.sprites.drawPageAt(g, 247, 0, game.screenWidth / 2, 140, true, Graphics.TOP|Graphics.HCENTER);
						  }else if(subState == 6){
							  game.sprites.drawPageAt(g, 215, 0, game.screenWidth / 2, 130, true, Graphics.TOP|Graphics.HCENTER);
						  }else if(subState == 8){
							  game.sprites.drawPageAt(g, 213, 0, game.screenWidth / 2, 130, true, Graphics.TOP|Graphics.HCENTER);
							  game.sprites.drawPageAt(g, 210, 0, game.screenWidth / 2, 150, true, Graphics.TOP|Graphics.HCENTER);
							  game.sprites.drawPageAt(g, 209, 0, game.screenWidth / 2, 170, true, Graphics.TOP|Graphics.HCENTER);
						  }else if(subState == 9){
							  game.sprites.drawPageAt(g, 214, 0, game.screenWidth / 2, 130, true, Graphics.TOP|Graphics.HCENTER);
							  game.sprites.drawPageAt(g, 209, 0, game.screenWidth / 2, 150, true, Graphics.TOP|Graphics.HCENTER);
						  }
					  }
				  }
            }
			break;
		case 1:
		case 2:
			
			switch(subState){
			case 0:
			case 1:
				if(game.subState == 4){
					if(mode == 1){
						// Mode 1 lists the three stat pages; mode 2 shows the current tab and up
						// to three pages from pageCount + 17.
						game.drawOptionList(g, menuItems, game.screenWidth / 2 - 5 * game.rowSpacing / 2, 65, 26, 0, menuItems.length, 1, 100, 0, 5 * game.rowSpacing, 0, false, null);
					}else{
						game.drawTabPage(g, game.tabPage, -20);
						
						game.sprites.drawPageAt(g, 48, 0, 20, game.screenHeight - 80 + 8, true, 0);
						
						if((game.player.typeId - 1) % 8 < 4){
							game.sprites.drawPageAt(g, 133, 7, game.screenWidth - 20, game.screenHeight - 80 + 8, true, Graphics.RIGHT);
						}else{
							game.sprites.drawPageAt(g, 134, 2, game.screenWidth - 20, game.screenHeight - 80 + 8, true, Graphics.RIGHT);
						}
						
						for(int i = 0; i < 3; i++){
							if(game.sprites.pages[game.sprites.pageCount + 20 - 3 + i] != null){
								game.sprites.drawPageAt(g, game.sprites.pageCount + 20 - 3 + i, 0, 52, game.screenHeight - 80 + 26 + i * 18, true, 0);
							}
						}
					}
				}
				
				game.drawBar(g, 10, game.screenHeight - 80 - 50, 88, true);
				// Own unit on the left and the peer's on the right, using page 17 + unitType, with
				// the second argument 6 when ready and page 217 drawn as the ready badge.
				game.sprites.drawPageAt(g, 17 + GameScreen.player.unitType, highlighted[0] ? 6 : 0, 54, game.screenHeight - 80 - 46, true, Graphics.TOP|Graphics.HCENTER);
				if(highlighted[0]){
					game.drawBar(g, 20, game.screenHeight - 80 - 20, game.rowSpacing * 2, true);
					game.sprites.drawPageAt(g, 217, 0, 20 + game.rowSpacing, game.screenHeight - 80 - 19, true, Graphics.TOP|Graphics.HCENTER);
				}
				
				game.drawBar(g, game.screenWidth - 10 - 88, game.screenHeight - 80 - 50, 88, true);
				game.sprites.drawPageAt(g, 17 + GameScreen.ally.unitType, highlighted[1] ? 6 : 0, game.screenWidth - 54, game.screenHeight - 80 - 46, true, Graphics.TOP|Graphics.HCENTER);
				if(highlighted[1]){
					game.drawBar(g, game.screenWidth - 20 - game.rowSpacing * 2, game.screenHeight - 80 - 20, game.rowSpacing * 2, true);
					game.sprites.drawPageAt(g, 217, 0, game.screenWidth - 20 - game.rowSpacing, game.screenHeight - 80 - 19, true, Graphics.TOP|Graphics.HCENTER);
				}
				
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		break;
    case 9:
    	  // Disconnect notice with pages 216 and 209.
    	  if(game.subState == 4){
  		  game.drawPanel(g, 40, 115, game.screenWidth - 40, 235, false);
  		  game.sprites.drawPageAt(g, 216, 0, game.screenWidth / 2, 130, true, Graphics.TOP|Graphics.HCENTER);
  		  game.sprites.drawPageAt(g, 209, 0, game.screenWidth / 2, 150, true, Graphics.TOP|Graphics.HCENTER);
    	  }
          break;
    case 10:
    	  if(game.subState == 4){
    		  game.drawOptionList(g, menuItems, game.screenWidth / 2 - 5 * game.rowSpacing / 2, 80, 26, 0, menuItems.length, 1, cursor, 0, 5 * game.rowSpacing, 0, false, null);
    	  }
        break;
        
    // State 11 is drawn by the game's own top bar and renderer.
    case 11:
		game.drawTopBar(g);
  	  game.render(g);
      break;
    
    default:
      break;
    }
  }
  
	/**
	 * Points the description at a card. map.load picks its data. Party ids (2816..8191) copy all
	 * 13 shorts from board at offset into cardData and compute detail rows, so they need a board
	 * holding 13 shorts at offset. Other ids set only cardData[0].
	 */
	public void loadCard(short cardId, short[] board, int offset){
		game.map.load(game.dataBytes, game.lookupItemIndex(cardId));
		
		game.itemNameColor = 0;
		
		if (cardId >= 2816 && cardId < 8192) {
			System.arraycopy(board, offset, cardData, 0, 13);
			
			try {
				game.detailBytes = game.computeRowFlags(board, offset);
				game.detailLength = game.countCardRows(board, offset);
			} catch (Exception e) {
				System.out.println("cant get difference and color");
			}
		} else {
			cardData[0] = cardId;
		}
	}

	/**
	 * Applies the peer's last message to shared state. Code 4 empties the named peer slot, 3
	 * copies 13 shorts into it, 6 takes over the sender's group, tier and level, and 10 loads the
	 * chapter. Codes 6 and 10 put acknowledgement code 1 into outMessage, which the mode branches
	 * read to know the data arrived. Nothing happens before the first receive.
	 */
	public void handleMessage() {
		if(inMessage != null){
			switch(inMessage[0]){
			case 0x04:
				for(int i = 0; i < 13; i++){
					// inMessage[1] is the slot 0..3, so slot 2 covers shorts 26..38.
					boards[1][inMessage[1] * 13 + i] = -1;
				}
				break;
			case 0x03:
				for(int i = 0; i < 13; i++){
					boards[1][inMessage[1] * 13 + i] = game.readShortAt(inMessage, 2 + i * 2);
				}
				break;
			case 0x06:
				game.player.group = inMessage[1];
				game.player.tier = inMessage[2];
				game.player.level = inMessage[3];
				
				outMessage[0] = (byte)0x01;
				break;
			case 0x0A:
				// Chapter data is built on first need, and both background images are dropped.
				if(game.chapterData == null){
					game.initLevel2();
					
					game.backgroundImage = null;
					game.bgImage = null;
					
				}
				// The chapter byte is masked to 0..255 and doubled to read a 2-byte table entry;
				// index 3 reads the short at 6, and the player is parsed from the offset it gives.
				game.player.parse(game.chapterData, game.readShortAt(game.chapterData, (inMessage[1] & 0xff) * 2));
				game.altStyle = inMessage[2] == 1;
				outMessage[0] = (byte)0x01;
				break;
			default:
				break;
			}
		}
	}
}
