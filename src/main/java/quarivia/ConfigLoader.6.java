package quarivia;

import javax.swing.ImageIcon;
import javax.swing.Timer;

/**
 * Applies the loaded settings to the phone's fields and controls, and starts the main timer.
 */
public class ConfigLoader {

    Quarivia phone = null; 

    PhoneEngine config = null; 

    /**
     * Each group runs in its own try block, so a failure in one group does not stop the later
     * ones. Fixed values are applied after the fields are filled, so they replace whatever the
     * settings put there.
     */
    private void applyStartupSettings2() {
       try { 
          PhoneEngine.appUrl = config.getSetting("wphoneappurl",PhoneEngine.appUrl);
          config.realm=config.getSetting("realm",config.realm);
          config.privacy = config.getSetting("privacy",config.privacy);
          config.referredIdentity = config.getSetting("p_referred_identity", config.referredIdentity);
          config.assertedIdentity = config.getSetting("p_asserted_identity", config.assertedIdentity);        
          config.remotePartyId = config.getSetting("remote_party_id", config.remotePartyId);

          config.md5Hash=config.getSettingValue("md5");
          // The literal MD5AUTH counts as no hash. A non-empty hash clears the password field
          // instead of filling it.
          if (config.md5Hash.equalsIgnoreCase("MD5AUTH") ) { config.md5Hash = ""; }

          config.jsCallbackName= config.getSetting("webphonetojs","webphonetojs");

          if (config.md5Hash.length() > 0) { 
              phone.SetFieldPwd("");
          } else {
              String password2 = (String)config.getSetting("password", config.defaultPassword); 
              // Each lookup takes the previous value as its default, so this key wins when
              // present, then password, then defaultPassword.
              String password3 = (String)config.getSetting("f83bgg63sp", password2); 
              password3 = password3.trim();
              // The PASSWORD/USERNAME pair counts as no password.
              if (password3 != null && password3.equals("PASSWORD") && config.getSettingValue("username").equals("USERNAME")) {
                 password3 = "";
              }
              if (password3 != null) { password3 = password3.trim(); }

              if (config.passwordEncoding > 0) { password3 = config.decodePassword(false,(String)password3); } 

              // An empty result keeps whatever is already in the password field.
              if (password3==null || password3.length()<1){
                 password3 = phone.GetFieldPwd();
              }

              phone.SetFieldPwd(password3); 
          }
       } catch (Throwable e) {
      }

       try {
          // Mode 1 is resolved here to 2 or 3; the control setup below only tests 0 and 3, so this
          // must run first.
          if (config.mediaMode == 1) { 
                if (config.extendedMode) {
                    config.mediaMode = 2;
                } else {
                    config.mediaMode = 3;
                }
          }

          String calltoinput = (String)phone.GetFieldCallto();
          if (config.presetCallto.length() > 0) { calltoinput = config.presetCallto; }  

          // Order of precedence runs from the field, to presetCallto, then each key in turn. The
          // last key present wins.
          calltoinput = (String)config.getSetting("callto",calltoinput);
          calltoinput = (String)config.getSetting("destination",calltoinput);
          calltoinput = (String)config.getSetting("to",calltoinput);
          calltoinput = (String)config.getSetting("nwn7a3plgt",calltoinput);
          // Set for any non-empty result, including one taken unchanged from the field.
          if (calltoinput.length() > 0) {
              phone.hascalltosetting = true;
          }
          phone.SetFieldCallto(calltoinput, true);
       } catch (Throwable e) {
      }


       try {
          if (config.callsDisabled) {
             phone.button2.setEnabled(false); 
             phone.jButton15.setEnabled(false);
             phone.jButton13.setEnabled(false);
          }

          if (phone.iscompact) {

              phone.jButton14.setVisible(true);
              phone.jButton15.setVisible(true);

              phone.label4.setVisible(false);
              phone.field_server.setVisible(false);
   
              phone.label1.setVisible(false);
              phone.field_password.setVisible(false);

              phone.jCheckBox1.setSelected(false);

              phone.label2.setVisible(false);
              phone.field_username.setVisible(false);  

              phone.label1.setVisible(false);
              phone.field_password.setVisible(false); 

              phone.jLabel4.setVisible(false);
              phone.jLabel1.setVisible(false);
              phone.field_displayname.setVisible(false);
              phone.field_authusername.setVisible(false);  

          } else {

              phone.jButton14.setVisible(false);
              phone.jButton15.setVisible(false);
              phone.label4.setVisible(true);
              phone.field_server.setVisible(true);

              phone.label1.setVisible(true);
              phone.field_password.setVisible(true);

              phone.jCheckBox1.setSelected(true);

              phone.label2.setVisible(true);
              phone.field_username.setVisible(true);

              phone.label1.setVisible(true);
              phone.field_password.setVisible(true);
          }

          // the line buttons are shown up to the configured line count
          if (!config.extendedMode) {
             phone.jButton20.setVisible(false);
             phone.jButton21.setVisible(false);
             phone.jButton22.setVisible(false);
             phone.jButton24.setVisible(false);
          } else if (config.lineCount < 1) {
             phone.jButton20.setVisible(false);
             phone.jButton21.setVisible(false);
             phone.jButton22.setVisible(false);
             phone.jButton24.setVisible(false);
          } else if (config.lineCount < 2) {
             phone.jButton21.setVisible(false);
             phone.jButton22.setVisible(false);
             phone.jButton24.setVisible(false);
          } else if (config.lineCount < 3) {
             phone.jButton22.setVisible(false);
             phone.jButton24.setVisible(false);
          } else if (config.lineCount < 4) {
             phone.jButton24.setVisible(false);
          }

       } catch (Throwable e) {
       }

       // Runs after the compact branch, so these hides win over the shows made there.
       if (PhoneEngine.hideServer) {
          try {
              phone.label4.setVisible(false);
              phone.field_server.setVisible(false);
          } catch (Throwable e) {
          }
       }
       if (config.hideCredentials) {
          try {
              phone.field_username.setVisible(false);
              phone.field_password.setVisible(false);
              phone.field_server.setVisible(false);
              phone.jCheckBox1.setVisible(false);
              phone.label2.setVisible(false);
              phone.label1.setVisible(false);
          } catch (Throwable e) {
          }
       }
       try {
          if (!config.showStatusButton) {
              phone.button1.setVisible(false);
          }
          if (!config.showConfigButton) {
              phone.jButton25.setVisible(false);
          }
          if (!config.showPasswordButton) {
              phone.jButton18.setVisible(false);
          }
          if (!config.showSettingsButton) {
              phone.jButton19.setVisible(false);
          }
          if (!config.showLookupButton) {
              phone.jButton23.setVisible(false);
          }
          if (config.registerButtonMode==0) {
              phone.jButton17.setVisible(false);
          }
       } catch (Throwable e) {
       }
       try {
          // Mode 0 hides every volume control. Mode 3 keeps jSlider3/4 and jButton26/27. Any other
          // mode keeps jSlider1/2.
          if (config.mediaMode == 0) { 
             phone.jSlider1.setVisible(false);
             phone.jSlider2.setVisible(false);

             phone.jLabel2.setVisible(false);
             phone.jLabel3.setVisible(false);  
             phone.jSlider3.setVisible(false);
             phone.jSlider4.setVisible(false);
             phone.jButton26.setVisible(false);
             phone.jButton27.setVisible(false);
          } else if (config.mediaMode == 3) { 
            phone.jSlider1.setVisible(false);
            phone.jSlider2.setVisible(false);
            phone.jLabel2.setVisible(false);
            phone.jLabel3.setVisible(false);  
            if (config.iconLevel >= 2) {
              if (PhoneEngine.guiAvailable) {
                try { 
                  ClassLoader loader =
                   phone.getClass() .getClassLoader();
                  java.net.URL imgURL =
                   loader.getResource("quarivia/speaker.jpg");
                  java.net.URL imgURL2 =
                   loader.getResource("quarivia/micro.jpg");
                  // A missing resource gives a null URL, which makes ImageIcon throw. The catch
                  // then hides both buttons.
                  ImageIcon ii = new ImageIcon(imgURL);
                  phone.jButton26.setIcon(ii);
                  ii = new ImageIcon(imgURL2);
                  phone.jButton27.setIcon(ii);
                } catch (Throwable e) { 
                   config.logError(4,"phone.icons",e);
                   phone.jButton26.setVisible(false);
                   phone.jButton27.setVisible(false);
                }
              }
            }
          } else { 
             phone.jSlider3.setVisible(false);
             phone.jSlider4.setVisible(false);
             phone.jButton26.setVisible(false);
             phone.jButton27.setVisible(false);
          }

          // Any value from 0 to 4, or below -1, hides jButton15 and jButton13. A value of 5
          // relabels jButton13 instead.
          if (PhoneEngine.chatMode != -1 && PhoneEngine.chatMode <= 4) {
             phone.jButton15.setVisible(false);
             phone.jButton13.setVisible(false);
          } else if (PhoneEngine.chatMode == 4 || PhoneEngine.chatMode == 5) {
             phone.jButton13.setText("SMS");
          }

          // This can hide jButton14 even after compact mode made it visible.
          if (config.featureLevel < 2) { 
             phone.jButton14.setVisible(false);
             phone.button2.setVisible(false);
          }

          if (config.showLogo && PhoneEngine.guiAvailable) {
                  try {
                       ClassLoader loader =
                       phone.getClass() .getClassLoader();
                       java.net.URL imgURL =
                       loader.getResource("quarivia/logo.jpg");
                       ImageIcon ii = new ImageIcon(imgURL);
                       phone.jButton28.setIcon(ii);
                       phone.jButton28.setVisible(true);
                  } catch (Throwable e) {
                       config.logError(4,"phone.logo",e);
                       phone.jButton28.setVisible(false);
                  }
          } else {
             phone.jButton28.setVisible(false);
          }

       } catch (Throwable e) {
       }

       try { 
          // The current slider value is passed through adjustVolume. The boolean is true for the
          // first slider of each pair.
          phone.jSlider1.setValue(config.adjustVolume(true,phone.jSlider1.getValue()));
          phone.jSlider2.setValue(config.adjustVolume(false,phone.jSlider2.getValue()));
          phone.jSlider3.setValue(config.adjustVolume(true,phone.jSlider3.getValue()));
          phone.jSlider4.setValue(config.adjustVolume(false,phone.jSlider4.getValue()));

       } catch (Throwable e) {
          config.logError(2,"phone.setvol",e);
       }

       if (!PhoneEngine.showTextArea) {  
              phone.jTextArea1.setVisible(false);
              phone.button5.setVisible(false);
              phone.button3.setVisible(false);
              phone.button4.setVisible(false);
              phone.jTextArea1.setVisible(false);
              phone.jScrollPane1.setVisible(false);
       }

       try {
           if (PhoneEngine.fixedServer.length()>0) {
              // With override allowed, a user-entered server is kept; the fixed server only fills
              // an empty field.
              if (!config.allowServerOverride || phone.GetFieldServer().length() < 1) { 
                 phone.SetFieldServer(PhoneEngine.fixedServer, true, 4);
                 phone.field_server.setEnabled(false);
              }
           }
           if (PhoneEngine.fixedUsername.length()>0) {
              phone.SetFieldAuthusername(PhoneEngine.fixedUsername);
              phone.field_authusername.setEnabled(false);

              phone.SetFieldUsername(PhoneEngine.fixedUsername);
              phone.field_username.setEnabled(false);
           }
           if (PhoneEngine.fixedPassword.length()>0) {
              phone.SetFieldPwd(PhoneEngine.fixedPassword); 
              phone.field_password.setEnabled(false);
           }
           if (PhoneEngine.fixedCallto.length()>0) {
               phone.SetFieldCallto(PhoneEngine.fixedCallto, true);
           }
           // Checked after the fixed server, so a default only fills a field that is still empty.
           if (PhoneEngine.defaultServer.length()>0  && phone.GetFieldServer().length() < 1) { 
               phone.SetFieldServer(PhoneEngine.defaultServer, true, 5); 
           }
       } catch (Throwable e) {
       }

     if (phone.logframe != null) {
       if (PhoneEngine.logWindowLevel > 1) {
          // Above 2 the log window always opens. At 2 it opens only with log and trace levels
          // above 2 and none of the silent, hidden, service, headless or embedded modes.
          if (PhoneEngine.logWindowLevel > 2 || (config.logLevel>2 && config.traceLevel>2 && !PhoneEngine.silentMode && !PhoneEngine.hiddenMode && !PhoneEngine.serviceMode && !PhoneEngine.headlessMode && !PhoneEngine.embeddedMode)) {
            try { 
             phone.logframe.setVisible(true);  
            } catch (Throwable e) {
            }
          }
       }
     }

      try {
         // initStage marks how far the startup got
         PhoneEngine.initStage = 630;
          // runtimerdone is 1 here and becomes 2 once the timer has started.
          phone.runtimerdone = 1;
          // One tick runs directly when the thread is not already ticking.
          if (!phone.wpthreadrunning) {
              phone.QuariviaTick();
          }
         int uafterprioms = config.timerInterval;

         // A non-positive interval falls back to 100 ms. It falls back to 40 ms when engineType is
         // 0 and a media engine exists.
         if (uafterprioms < 1) {
               uafterprioms = 100;
               int isFieldv = config.engineType;
               if (isFieldv == 0 && config.mediaEngine != null) {
                  uafterprioms = 40;
               }
         }

         PhoneEngine.initStage = 631;
         // Recorded before the timer is created, so it always matches the delay in use.
         config.activeTimerInterval = uafterprioms; 
         phone.maintimer = new Timer(uafterprioms, new MainTimerListener(phone));
         PhoneEngine.initStage = 632;
         phone.maintimer.start(); 
         phone.runtimerdone = 2;

        if (PhoneEngine.guiAvailable) {
             PhoneEngine.initStage = 633;
             phone.TranslateGUI();
        }
        PhoneEngine.initStage = 634;

      } catch (Throwable e) {
      }

      try {
         new BackgroundTask(config, 46);
      } catch (Throwable e) {
      }


      try {
       phone.PutToDebugLog(3,"EVENT,"+PhoneEngine.productName+" init finished2");
       // Status is set to 2 unless it is already in the range 2 to 4.
       if (phone.modulestatus < 2 || phone.modulestatus >= 5) {
           phone.SetModuleStatus(2, 31);
       }

      } catch (Throwable e) {
         config.logError(2,"phone.autoactions",e);
      }
       

    }

}
