/*
 * Decodes server replies into the static fields of GameState, Config, Player2, ScreenRouter and
 * PricingConfig, and encodes client requests from those same fields. handlePacket wraps the
 * payload in a ByteStream and reads fields strictly in the order the server wrote them, so every
 * read in a case depends on all the reads before it. buildPacket writes each request's fields in a
 * fixed order and returns the bytes. Several reply codes mirror a request code, with 0x80 in place
 * of 0x00 in the low byte; for example, 0x01000300 creates a character and 0x01000380 answers it.
 * The create and delete replies index the slot arrays through GameState.currentSlot, and those
 * arrays are allocated by a successful 0x01000180 login reply.
 */
import javax.microedition.midlet.MIDlet;

public final class NetProtocol {

   public static String[] textLabels;
   public static String[] menuLabels;
   public static String[] buttonLabels;
   public static byte pendingFlag = 0;
   /**
    * Filled by login result 3 with the server-sent base address followed by a fixed jar file name.
    */
   public static String downloadUrl="";
   public static String[] hintTexts;
   

   /**
    * Dispatches on the reply code. A code with no case reads nothing and changes no state.
    */
   public static void handlePacket(int param, byte[] payload){//接收命令
           
      ByteStream bs = new ByteStream(payload);
      switch(param){
      
         case (int)0x01000180:
         {
                
                // Cleared as soon as any login reply arrives, before the result byte is examined.
                GameState.busy = 0;
                
                // The first byte is the login result. Each known result sets connState and shows
                // screen 12. A result outside 0 to 6 only clears busy and flushes the view.
                switch (bs.readByte()){
                case 0:
                    
                         GameState.connState=0;                                                 
                         GameState.view.switchScreen((byte) 12);
                         
                
                    break;
                case 1:
                        // A success reply that arrives while a guest is in the version-mismatch
                        // state (5) is dropped entirely, and the flush at the end of this case is
                        // skipped too.
                        if(GameState.connState == 5 && GameState.userName.equals("guest"))
                        {
                        
                            return;
                        }
                    
                        GameState.playerNames=null;//角色名称
                    
                        GameState.playerInfo = null;//角色信息清空
                        
                        GameState.playerVisible = new boolean[3];

                    
                    
                        // Three occupancy flags always come first, one for each slot, before any
                        // per-slot data.
                        for (int i=0;i<3;i++){//读取3个角色格子是否被占用
                            GameState.slotUsed[i] = bs.readBoolean();                            
                         }
                        
                        
                        // Only slot 0 is made visible here; the other entries keep the false
                        // values of the new array.
                        if(GameState.slotUsed[0])
                        {
                            GameState.playerVisible[0]=true;
                            
                        }

                    
                        GameState.playerNames=new String[3];
                    
                        GameState.playerInfo=new byte[3][4];
                    
                        GameState.slotLabels=new String[3][4];
                        //逐个设置已占用格子的角色信息
                        for (int index = 0; index < 3; index++) {
                         
                            // A record is present only for an occupied slot, so the records are
                            // packed. With flags {true, false, true}, the second record in the
                            // stream belongs to index 2.
                            if (GameState.slotUsed[index]){
                                
                                GameState.playerInfo[index][0] =bs.readByte();//角色级别
                                
                                GameState.slotLabels[index][1]=bs.readUTF2();//场景
                                
                                System.out.println("场景："+GameState.slotLabels[index][1]);

                                
                                GameState.playerInfo[index][2] =bs.readByte();//场景ID
                                
                                GameState.playerInfo[index][3] = bs.readByte();//模式ID
                                
                                GameState.playerNames[index]=bs.readUTF2();//角色名称
                                
                                // Scans the 8 rows of levelTable for the row whose scene and mode
                                // match this slot. If several rows match, the last one wins; if
                                // none match, levels[index] keeps its previous value.
                                for (byte j=0;j<8;j++)
                               {
                                    //记录该角色场景与模式对应的等级序号
                                    if ((GameState.playerInfo[index][2] == Config.levelTable[j][0]) && (GameState.playerInfo[index][3] == Config.levelTable[j][1]))
                                   {
                                        GameState.view.levels[index] = j;
                                    }

                                }
                                
                                //刷新该格子的等级、场景和模式文字
                                refreshPlayerRow(index);
                            }                            
                        }                       
                        //服务器通知信息
                        GameState.serverNotice="";
                        // The notice string follows the last slot record.
                        GameState.serverNotice=bs.readUTF2();
                
                        
                        //各角色格子状态
                        GameState.slotStatus = null;
                        GameState.slotStatus = new int[3];
                        // Like the records, a status byte is sent only for an occupied slot. An
                        // empty slot gets -1 without consuming a byte.
                        for(int i=0;i<3;i++)
                        {										
                            if(GameState.slotUsed[i])
                            {
                                byte tempSlotStatus;
                                // A negative byte becomes -1, so any stored status is either -1 or
                                // in the range 0 to 127.
                                if((tempSlotStatus=bs.readByte())<0)
                                {
                                    GameState.slotStatus[i]=-1;
                                }
                                else
                                {
                                    GameState.slotStatus[i]=(int)(tempSlotStatus&0xff);
                                }
                            }
                            else
                            {
                                GameState.slotStatus[i] = -1;
                            } 
                        }
                        
                        // The screen switch and connState 1 happen before the trailing version
                        // byte and the five name strings are read.
                        GameState.view.switchScreen((byte)12);
                        GameState.connState=1;
                        
                        Config.usedVersion=bs.readByte();
               
                        Config.nameA=bs.readUTF2();                       
                        Config.nameB=bs.readUTF2();
                        Config.nameC=bs.readUTF2();
                        Config.nameD=bs.readUTF2();
                        Config.nameE=bs.readUTF2();
                       
                    
      
                    break;
                case 2:
                    
                        GameState.connState=2;
                        
                        
                        
                        GameState.view.switchScreen((byte)12);

                        System.out.println("Player is already online now !!");
                        
                        
                    break;
                case 3:
                
                        // The base address comes from the server, and a fixed file name is
                        // appended to it.
                        downloadUrl = bs.readUTF2();
               
                        downloadUrl += "TJ_7610.jar";
                
                        GameState.connState=5;//客户端版本号不正确，进入弹出下载对话框状态
                
                    
                        GameState.view.switchScreen((byte)12);
                        System.out.println("版本号错误！！！");
                        System.out.println("下载地址："+downloadUrl);
                        
                    break;
                case 4:
                                    
                        GameState.connState=6;
                        
                        
                        
                        GameState.view.switchScreen((byte)12);
                        
                    break;
                case 5:
                                   
                        GameState.connState=7;
                        
                        
                        
                        GameState.view.switchScreen((byte)12);

                    
                    break;
                case 6:
                    
                        GameState.connState=8;
                        
                        
                        
                        GameState.view.switchScreen((byte)12);
                        
                        
                    break;
                }
                
                // Reached for every login result except the early return for a guest.
                GameState.view.flush();
            
            
              break;
         }
         case (int)0x01000380:
         {
             System.out.println("login add player");
             // A result of 1 means the character was created; 0 means the name is taken. Any other
             // value is ignored.
             byte result1=bs.readByte();                    
             if(result1==1){//创建角色成功
                 
                 // Only the scene name comes from the reply. The name, scene and mode are copied
                 // from what the client sent in 0x01000300, and the level is fixed at 1.
                 GameState.playerNames[GameState.currentSlot]=GameState.newPlayerName;
                 
                 GameState.playerInfo[GameState.currentSlot][0]=1;
                 
                 GameState.slotLabels[GameState.currentSlot][1]=bs.readUTF2();//场景名
                 
                 GameState.playerInfo[GameState.currentSlot][2]=GameState.newPlayerInfo[2];
                     
                 GameState.playerInfo[GameState.currentSlot][3]=GameState.newPlayerInfo[3];                        
                 
                 GameState.slotUsed[GameState.currentSlot]=true;
                 GameState.slotDirty[GameState.currentSlot]=true;
                 GameState.playerVisible[GameState.currentSlot]=true;
                    
                 // Recomputes levels for all three slots, not just the new one, using the same
                 // last-match-wins rule as the login reply.
                 for (byte j=0;j<8;j++){
                	 for (byte i=0;i<3;i++){
                		 
                        if ((GameState.playerInfo[i][2] == Config.levelTable[j][0]) && (GameState.playerInfo[i][3] == Config.levelTable[j][1])){
                        	 
                        	 GameState.view.levels[i]=j;
                        }
                    }
                 }
                 
                 refreshPlayerRow(GameState.currentSlot);
                 
                 
                 
                 GameState.view.switchScreen((byte)12);
                 GameState.connState=1;
                 GameState.view.flush();
                 
                 System.out.println("add player successful!");                        
             } 
             else if (result1==0){//创建角色失败
                 GameState.view.dialog.showMessage("msg", "该用户已经存在，添加失败", (byte)1, 95);
                 GameState.view.dialog.parent.moveTo(35, 60);
             }
             break;
         }
         case (int)0x01000480:
         {
        	 System.out.println("login del payer");
             // Both the result and the uid are read before branching, so the uid is always present
             // whatever the result.
             byte result=bs.readByte();
             int uid = bs.readInt();
             
             if(result==1){//删除成功，关闭弹出层
            	 
                  
            	 // A negative status means the slot was not pending deletion: it is marked used
            	 // and given status 3. Because the next check then sees 3, a slot starting at -1
            	 // never gets cleared in the same call. Only a slot whose status is already 0 is
            	 // freed.
            	 if(GameState.slotStatus!=null){
                     if(GameState.slotStatus[GameState.currentSlot]<0){
                         GameState.slotUsed[GameState.currentSlot] = true;
                         GameState.slotStatus[GameState.currentSlot]=3;
                     }
                     if(GameState.slotStatus[GameState.currentSlot]==0){
                         
                         
                         GameState.slotUsed[GameState.currentSlot] = false;
                         GameState.slotStatus[GameState.currentSlot]=-1;
                         
                         
                         // The local record key is the uid followed by "sc".
                         Storage.saveRecord(uid+"sc");//处理本地保存的该角色存档
                         
                  		 
                         
                     }
                 }              	 
            	 
                 
                 
                 GameState.view.dialog.attachTo(null);

             }
             else if(result==0){//删除失败
		
                 GameState.view.dialog.attachTo(null);
                 GameState.view.dialog.startScroll("删除人物失败，请重试", true);
             }
             else if(result==(byte)-1){//氏族族长不可以删号
                 GameState.view.dialog.attachTo(null);
                 GameState.view.dialog.startScroll("氏族族长不可以删号", true);
             }
             else if(result==(byte)-2){
            	 GameState.view.dialog.attachTo(null);
                 // Result -2 carries its own message text from the server.
                 GameState.view.dialog.startScroll(bs.readUTF2(), true);
             }
             
             break;
         }
         case (int)0x01000580:
         {
             // The mode and level are two ints at the start of the map setup payload.
             Player2.setMode(bs.readInt());
             Player2.setLevel(bs.readInt());   
             
             byte b=bs.readByte();//服务器发过来的是否清除临时数据
             // A nonzero byte asks for the temporary scene data to be dropped, which here means
             // replacing the SceneView.
             if(b!=(byte)0)
             {
                     GameState.sceneView=new SceneView();
             }


             byte qq = bs.readByte();
             
             GameState.mapId = bs.readInt();
             
             // mapFlag is 1 only when both the flag byte and mapId are nonzero.
             if((qq==(byte)0)||(GameState.mapId==0))
             {
            	 GameState.mapFlag=0;          	 
             }
             else
             {
            	 GameState.mapFlag=1;
             }

             
             short[][] tileCode=null;
             
             // The current slot's mode (1 to 4) picks which tile grid to refill. Any other mode
             // reads no tiles at all.
             switch(GameState.playerInfo[GameState.currentSlot][3])
             {
             case 1:
            	 tileCode=Config.mapTileA;
            	 break;
             case 2:
            	 tileCode=Config.mapTileB;
            	 break;
             case 3:
            	 tileCode=Config.mapTileC;
            	 break;
             case 4:
            	 tileCode=Config.mapTileD;
            	 break;
             }
             
             if(tileCode!=null)
             {
            	 // The grid is filled in place, row by row, with one short per cell, so its
            	 // existing dimensions decide how many shorts are read. Any exception ends the
            	 // fill silently, leaving the cells read so far updated.
            	 try
            	 {
		             for(int i=0;i<tileCode.length;i++)
		             {
		            	 for(int j=0;j<tileCode[i].length;j++)
		            	 {
		            		 tileCode[i][j]=bs.readShort();
		            	 }
		             }
            	 }
            	 catch(Exception e)
            	 {
            		 
            	 }
            	 
            	 switch(GameState.playerInfo[GameState.currentSlot][3])
                 {
                 case 1:
                	 Config.mapTileA=tileCode; 
                	 break;
                 case 2:
                	 Config.mapTileB=tileCode; 
                	 break;
                 case 3:
                	 Config.mapTileC=tileCode; 
                	 break;
                 case 4:
                	 Config.mapTileD=tileCode; 
                	 break;
                 } 
             }
             
             break;
         }
         case (int)0x01000880:
         {
             // A batch payload is an id byte, a count byte, then count data bytes. Since the count
             // is a signed byte, a batch holds at most 127 bytes.
             GameState.batchId = bs.readByte();
             byte count = bs.readByte();
             //保留上一批数据
             if(GameState.currentBatch!=null)
             {
                 GameState.previousBatch = null;
                 GameState.previousBatch = GameState.currentBatch;
                 GameState.currentBatch = null;
             }
             else
             {
                 GameState.batchCursor = 0;
             }
             GameState.currentBatch = new byte[count];
             for(int i=0;i<count;i++)
             {
                 GameState.currentBatch[i] = bs.readByte();
             }
             break;
         }
         case (int)0x01000A80:
         {
        	 // Only stores the text; nothing is shown until another reply navigates.
        	 ScreenRouter.extraContent = bs.readUTF2();
        	 break;
         }
         case (int)0x01000B80:
         {

       	     // The text is stored before the dialog closes and the router opens screen 3, so that
       	     // screen can read it.
       	     ScreenRouter.content = bs.readUTF2();
       	     
       	     GameState.view.dialog.attachTo(null);
             ScreenRouter.navigate(GameState.view.midlet, (byte)3);
             
        	 break;
         }
         case (int)0x01000D80:
         {
        	 
        	 ScreenRouter.content = bs.readUTF2();
        	 // Detaches the top child of the dialog's root rather than the dialog itself, then
        	 // opens router screen 5.
        	 GameState.view.dialog.getRoot().getTopChild().attachTo(null);
        	 
        	 ScreenRouter.navigate(GameState.view.midlet, (byte)5);
        	 
        	 break;
         }
         case (int)0x01000E80:
         {
        	 byte state=bs.readByte();
        	 String text=bs.readUTF2();
        	 
        	 GameState.view.dialog.attachTo(null);
        	 
        	 // Switches to screen 12 only when not already there, after the dialog is closed.
        	 if(GameState.currentState()!=12)
        	 {
        		 GameState.view.switchScreen((byte)12);
        	 }
        	 
        	 // State 0 shows the text directly. Any other state shows a message box centred by its
        	 // offsets: with a 240 by 320 screen, it moves to ((240-165)/2, (320-92)/2) = (37,
        	 // 114).
        	 if(state==0)
        	 {
        		 GameState.view.showText(text);
        	 }
        	 else
        	 {
        		 GameState.view.dialog.showMessage("msg", text, (byte)1, 150);
        		 GameState.view.dialog.parent.moveTo((GameState.screenWidth-95-70)/2, (GameState.screenHeight-82-10)/2);
        	 }
        	 break;
         }
         case (int)0x01001080:
         {
             // Sets the view mode to 1 and stores the price level from the single int in the
             // payload.
             GameState.view.mode = 1;
             PricingConfig.priceLevel = bs.readInt();					
             break;
         }
      }
   
   }


   /**
    * Fills label columns 0, 2 and 3 of a slot row; column 1 holds the server's scene text and is
    * left alone. The scene and mode IDs are 1-based, so scene 1 maps to sceneNames[0], and both
    * IDs must be at least 1.
    */
   private static void refreshPlayerRow(int index) {
       GameState.slotLabels[index][0]=new StringBuffer().append(Integer.toString(GameState.playerInfo[index][0])).append("   ").toString();
       
       GameState.slotLabels[index][2]=Config.sceneNames[GameState.playerInfo[index][2]-1];
       
       GameState.slotLabels[index][3]=Config.modeNames[GameState.playerInfo[index][3]-1];
   }

   /**
    * Writes the fields of request t in the order the server reads them. A code with no case writes
    * nothing before toByteArray is called.
    */
   public static byte[] buildPacket(int t){
		
	   //发送命令
      ByteStream bs = new ByteStream();
      switch(t){

         // The channel byte is parsed from column 3 of the active profile, so that column must
         // hold a decimal number between -128 and 127, or Byte.parseByte throws.
         case (int)0x01000100://登陆协议
        	 
        	 
        	 //渠道号
        	 bs.writeByte(Byte.parseByte(GameState.profiles[GameState.profileIndex][3]));
        	 
        	  //1.客户端版本号
        	  bs.writeInt(Config.clientVersion);
                  
              bs.writeByte(1);
				  
        	  //3.手机识别码
        	  bs.writeUTF(GameState.deviceCode);
        	 
			  //4.用户名
        	  bs.writeUTF(GameState.userName);
              
              //5.用户密码
              bs.writeUTF(GameState.authToken);
                                  
			  //6.手机型号
              String t1="";
              String t2="";
              // If the application property is missing, getAppProperty returns null and trim
              // throws; the catch then leaves t2 as the empty string.
              try{
                  t2 = ((MIDlet)GameState.view.midlet).getAppProperty("jmn").trim();
              }
              catch(Exception e)
              {
                  System.out.println("Can not get phone jum!! May be a phoneEmu!");
              }
              try{
                  // t1 stays empty when the platform property is null or cannot be read.
                  if(System.getProperty("microedition.platform")!=null)
                        {
                            t1 = System.getProperty("microedition.platform");
                        }
              }
              catch(Exception e)
              {
                  System.out.println("Can not get phone type!! May be a phoneEmu!");
              }
              // A zero byte comes before the platform name, the application property and the
              // view's device info.
              bs.writeByte(0);
              bs.writeUTF(t1);
              bs.writeUTF(t2);
              bs.writeUTF(GameState.view.deviceInfo);
			  
              //7.系统版本号
              bs.writeByte(0);
			  
              //客户端支持键盘还是触屏 1  键盘 2 触屏
              bs.writeByte(Config.isTouch?2:1); 				  
              // The user id, region, vip strings and a fixed int end the login request.
              bs.writeUTF(AccountInfo.getUserId());
              bs.writeUTF(AccountInfo.region);
              bs.writeUTF(AccountInfo.vip);
              bs.writeInt(1876528);
              
              break;
             
         // Sends the current slot and the input type, 2 for touch and 1 for keypad.
         case (int)0x01000200:
             
        	  //当前角色格子
              bs.writeByte(GameState.currentSlot);
              
              //键盘或触屏
              bs.writeByte(Config.isTouch?2:1);
              
             break;
         case (int)0x01000300://创建角色协议
        	 //占用哪个名称格子
        	 bs.writeByte(GameState.currentSlot);
        	 
        	 //角色级别
        	 bs.writeByte(GameState.newPlayerInfo[1]);

        	 //场景
        	 bs.writeByte(GameState.newPlayerInfo[2]);
        	 
        	 //模式
        	 bs.writeByte(GameState.newPlayerInfo[3]);
        	
        	 //角色名
             bs.writeUTF(GameState.newPlayerName);  
             break;
           
         case (int)0x01000400://角色删除协议 
        	 
            // Only the slot goes out; the reply adds the uid used for the local record key.
            bs.writeByte(GameState.currentSlot);
            break;
            
         case (int)0x01000800:
             // Echoes the batch id stored by the last 0x01000880 reply.
             bs.writeByte(GameState.batchId);
             break;
         case (int)0x01000E00:
             bs.writeByte(GameState.currentSlot);
             // Assumes playerNames is allocated and has a name at the current slot.
             bs.writeUTF(GameState.playerNames[GameState.currentSlot]);
             break;
         case (int)0x01000F00:
        	 // Building this request consumes the flag: both copies are cleared after it is
        	 // written, so building it again sends 0.
        	 bs.writeByte(GameState.extraFlag);
        	 GameState.extraFlag = 0;
        	 Player2.pendingExtra = 0;
             break;
         case (int)0x01001000:
        	    //发送信息，不能为空
        	 	bs.writeUTF(GameState.pendingNote==null?"":GameState.pendingNote);
        	    bs.writeUTF(GameState.pendingTag==null?"":GameState.pendingTag);
            
             break;
      }      
      return bs.toByteArray();
            
   }


}
