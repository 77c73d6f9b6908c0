import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The Photo Blaster MIDlet. Captures photos with the camera, applies
 * weapons to them, saves and loads them in the record store, sends and
 * submits them to a server and shows the server's top picks.
 */
public class PhotoBlaster extends MIDlet implements CommandListener {
  
  /** 
   * The table of resource strings used for internationalization.
   */
  static StringTable strings;
  
  /** 
   * The URL of the application's servlet for networking, replaced by
   * the value of the application property "Server-URL" if it is set. 
   */
  private String serverUrl =
      "http://server.example/servlet/PhotoBlasterServlet";
  
  private String appVersion;
  
  /**
   * The main menu on the start screen.
   */
  private MainMenu mainMenu = new MainMenu();
  
  /**
   * The list of weapons on the weapons screen.
   */
  List weaponsList = new List("", List.IMPLICIT);
  
  /**
   * The list of saved images.
   */
  List filesList = new List("", List.IMPLICIT);
  
  /**
   * The list of top picks.
   */
  List topPicksList = new List("", List.IMPLICIT);
  
  private Form saveForm;
  private Form sendForm;
  private Form submitForm;
  private Form topPickForm;
  private TextField saveNameField;
  private TextField toField;
  private TextField fromField;
  private TextField messageField;
  private TextField submitFromField;
  
  /** The camera canvas. */
  CameraCanvas cameraCanvas;
  
  /** The image editing and weapon applying canvas. */
  ImageEditor editorCanvas;
  
  private Command selectCommand;
  private Command backCommand;
  private Command dismissCommand;
  private Command yesCommand;
  private Command noCommand;
  private Command captureCommand;
  private Command weaponsCommand;
  private Command saveCommand;
  private Command sendCommand;
  private Command submitCommand;
  private Command loadCommand;
  private Command deleteCommand;
  private Command overwriteYesCommand;
  private Command overwriteNoCommand;
  
  /**
   * The previous screen, used when reactivated from a pause.
   */
  private Displayable previousDisplayable;
  
  /**
   * The screen to return to after the dismissal of a form, such as
   * an error form.
   */
  private Displayable returnDisplayable;
  
  // application state variables
  private boolean started = false;
  private boolean trialExpired = false; // set when the trial has expired
  
  /**
   * When ready is true, the application has been initalized.
   */
  boolean ready = false;
  
  /**
   * When soundOn is true, the sound is on.
   */
  boolean soundOn = false;
  
  /**
   * Built during startup if Debug is true in properties.
   */
  StringBuffer debugLog;
  
  /**
   * Builds the instance of the MIDlet and loads the table of strings.
   */
  public PhotoBlaster() {

    cameraCanvas = new CameraCanvas(this);
    // check whether key -14 is named "Send" or "Enter"
    boolean enterSendKey = false;
    try {
      enterSendKey = "Send".equals(cameraCanvas.getKeyName(-14)) ||
          "Enter".equals(cameraCanvas.getKeyName(-14));
    } catch (Throwable ex) { }
    strings = StringTable.load("PhotoBlasterStrings", enterSendKey);
    
    editorCanvas = new ImageEditor(this);
  }
  
  /**
   * Initializes the commands, menus and lists. Runs in a separate thread
   * while the splash screen is shown.
   */
  private void initialize() {
    
    appVersion = getAppProperty( "MIDlet-Version" );
    // Setting the Server-URL property replaces the built-in URL for all requests.
    if (getAppProperty("Server-URL") != null) {
      serverUrl = getAppProperty("Server-URL");
    }
    
    // initialize the commands
    backCommand = new Command(strings.get("menu.back"), Command.BACK, 4);
    selectCommand = new Command(strings.get("menu.select"), Command.SCREEN, 3);
    dismissCommand = new Command(
        strings.get("cmd.dismissForm"), Command.OK, 1);
    yesCommand = new Command(strings.get("cmd.yes"), Command.OK, 1);
    noCommand = new Command(strings.get("cmd.no"), Command.CANCEL, 2);
    // These are kept separate from yesCommand and noCommand even though the labels match. That way
    // commandAction can tell an overwrite confirmation from an exit confirmation.
    overwriteYesCommand = new Command(strings.get("cmd.yes"), Command.OK, 1);
    overwriteNoCommand = new Command(strings.get("cmd.no"), Command.CANCEL, 2);
    captureCommand = new Command(strings.get("menu.capture"), Command.SCREEN, 5);
    weaponsCommand = new Command(strings.get("menu.weapons"), Command.SCREEN, 6);
    saveCommand = new Command(strings.get("menu.save"), Command.SCREEN, 7);
    // Send and Submit are offered only when their labels exist in the string table.
    if (strings.get("menu.send") != null) {
      sendCommand = new Command(strings.get("menu.send"), Command.SCREEN, 8);
    }
    if (strings.get("menu.submit") != null) {
      submitCommand = new Command(strings.get("menu.submit"), Command.SCREEN, 9);
    }
    loadCommand = new Command(strings.get("menu.load"), Command.SCREEN, 10);
    deleteCommand = new Command(strings.get("menu.delete"), Command.SCREEN, 11);

    // build the debug log
    if ("true".equals(getAppProperty("Debug"))) {
      debugLog = new StringBuffer();
      debugLog.append("supports.video.capture=");
      debugLog.append(System.getProperty("supports.video.capture")).append("\n");
      debugLog.append("video.snapshot.encodings=");
      debugLog.append(System.getProperty("video.snapshot.encodings")).
          append("\n");
    }
    
    // load the sound record store
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("sound", true);
      // On first run the store is empty, so the default is written as record 1. Later runs read
      // that byte back.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(new byte[] {soundOn ? (byte)1 : (byte)0}, 0, 1);
      } else {
        soundOn = rs.getRecord(1)[0] == 1;
      }
    } catch (Throwable ex) { 
    } finally {
      try {
        rs.closeRecordStore();
      } catch (Throwable ex) { }
    }
    
    // add commands to the camera canvas
    cameraCanvas.setCommandListener(this);
    cameraCanvas.addCommand(captureCommand);
    cameraCanvas.addCommand(backCommand);
    
    // add commands to the editor canvas
    editorCanvas.setCommandListener(this);
    editorCanvas.addCommand(backCommand);
    editorCanvas.addCommand(weaponsCommand);
    editorCanvas.addCommand(saveCommand);
    if (sendCommand != null) {
      editorCanvas.addCommand(sendCommand);
    }
    if (submitCommand != null) {
      editorCanvas.addCommand(submitCommand);
    }
        
    // build the main menu
    mainMenu.setStyle(128);
    mainMenu.setColor(0xFFFF00);
    mainMenu.setCommandListener(this);
    mainMenu.append(strings.get("menu.new"));
    mainMenu.append(strings.get("menu.files"));
    if (strings.get("menu.toppicks") != null) {
      mainMenu.append(strings.get("menu.toppicks"));
    }
    // The sound item is shown only when both labels exist. Otherwise sound is forced off, since
    // there is no way to turn it back on.
    if (strings.get("menu.soundOff") != null &&
        strings.get("menu.soundOn") != null) {
      mainMenu.append(
          soundOn ? strings.get("menu.soundOff") :
            strings.get("menu.soundOn"));
    } else {
      soundOn = false;
    }
    mainMenu.append(strings.get("menu.help"));
    mainMenu.append(strings.get("menu.about"));
    mainMenu.append(strings.get("menu.exit"));
    // The Debug item is added last, after Exit, and only when the Debug property enabled the log.
    if (debugLog != null) {
      mainMenu.append("Debug");
    }

    // build the list of weapons
    weaponsList.setTitle(strings.get("weaponslist.title"));
    weaponsList.setCommandListener(this);
    weaponsList.addCommand(selectCommand);
    weaponsList.addCommand(backCommand);
    // Weapons are numbered from 1 and listing stops at the first missing "weaponN.title", so a gap
    // in the numbering hides later weapons. A missing icon leaves the entry without an image.
    for (int i = 1; ; i++) {
      String title = strings.get("weapon" + i + ".title");
      if (title == null) {
        break; // from loop
      }
      Image icon = null;
      try {
        icon = Image.createImage("/" + strings.get("weapon" + i + ".file") + 
            "-icon.png");
      } catch (Throwable t) { }
      weaponsList.append(title, icon);
    }

    // add commands to the files list
    filesList.setTitle(strings.get("menu.files"));
    filesList.setCommandListener(this);
    filesList.addCommand(loadCommand);
    filesList.addCommand(deleteCommand);
    filesList.addCommand(backCommand);

    // add commands to the top picks list
    topPicksList.setTitle(strings.get("menu.toppicks"));
    topPicksList.setCommandListener(this);
    topPicksList.addCommand(selectCommand);
    topPicksList.addCommand(backCommand);

    // set the ready flag
    this.ready = true;
  }
  
  // ---------- MIDlet contract methods below here ----------
  
  /**
   * Resumes or starts this MIDlet with the splash screen, then
   * initializes objects whose construction has been delayed.
   */
  public final void startApp() {
    
    // start the application
    if (!started) {
      started = true;
      
      // create and display a splash screen while loading real components
      Image splashTitleImg = null;
      try {
        splashTitleImg = Image.createImage("/splash_title.png");
      } catch (Exception e) { }
      mainMenu.setTitleImage(splashTitleImg);
      
      Image splashBackImg = null;
      try {
        splashBackImg = Image.createImage("/splash_bg.png");
      } catch (Throwable t) { }
      
      mainMenu.setBackgroundImage(splashBackImg);
      
      // get the optional second image, then build one or two splash screens
      Image splashImg = null;
      try {
        splashImg = Image.createImage("/splash1.png");
      } catch (Exception e) { }
      // Colors are parsed as hexadecimal, so "FF0000" gives 0xFF0000. A missing property gives 0.
      int bgColor = Integer.parseInt(getAppProperty("Splash-Main-BG-Color") == 
          null ? "0" : getAppProperty("Splash-Main-BG-Color"), 16);
      int bgColor2 = Integer.parseInt(getAppProperty("Splash1-BG-Color") == 
          null ? "0" : getAppProperty("Splash1-BG-Color"), 16);
      SplashScreen splashScreen;
      // With one image, a single 3000 ms splash leads to the main menu. With two, the second image
      // shows for 1000 ms first, then the main splash for 2000 ms, so the total is 3000 ms either
      // way.
      if (splashImg == null) {
        splashScreen = new SplashScreen(mainMenu, splashBackImg, splashTitleImg,
            3000, bgColor, this);
      } else {
        SplashScreen splashScreen1 = new SplashScreen(mainMenu, 
            splashBackImg, splashTitleImg, 2000, bgColor, this);
        splashScreen = new SplashScreen(splashScreen1, null, splashImg, 1000, 
            bgColor2, this);
      }
      
      // display the first splash screen
      Display.getDisplay(this).setCurrent(splashScreen);
      
      // load the rest of the application in a separate thread
      Thread initThread = new Thread() {
        public final void run() {
          PhotoBlaster.this.initialize();
        }
      };
      initThread.start();
      
    } else {
      // On resume this returns to the screen noted in pauseApp, then clears it so a later resume
      // without a pause shows the main menu.
      if (previousDisplayable != null) {
        Display.getDisplay(this).setCurrent(previousDisplayable);
      } else {
        Display.getDisplay(this).setCurrent(mainMenu);
      }
      previousDisplayable = null;
    }
  }
  
  /**
   * Pauses the application.
   */
  public final void pauseApp() {
    
    // stop the camera
    if (cameraCanvas != null) {
      // The camera is stopped on pause so the device is not held while the MIDlet is in the
      // background.
      cameraCanvas.stop();
    }
    
    // note the current screen
    previousDisplayable = Display.getDisplay(this).getCurrent();
  }
  
  /**
   * Destroys this MIDlet.
   * 
   * @param unconditional whether the MIDlet must be destroyed
   */
  public final void destroyApp(final boolean unconditional) {
    
    // close the player, free resources
    if (cameraCanvas != null) {
      cameraCanvas.stop();
      cameraCanvas.release();
    }
  }
  
  /**
   * Handles the commands for this MIDlet's UI. 
   * 
   * @param cmd the command issued
   * @param displayable the screen that issued the command
   */
  public final void commandAction(final Command cmd, final Displayable displayable) {
    
    if (displayable == mainMenu && 
        (cmd == List.SELECT_COMMAND || cmd == selectCommand)) {
      String label = mainMenu.getItem(mainMenu.getSelectedIndex());
      
      // if selected the new image item
      if (label.equals(strings.get("menu.new")) && !trialExpired) {
        Display.getDisplay(this).setCurrent(cameraCanvas);
        cameraCanvas.start();
        return;
        
      // if selected the files item
      } else if (label.equals(strings.get("menu.files")) && !trialExpired) {
        filesList.deleteAll();
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
          if (names[i].startsWith("cbimage_")) {
            // Saved images live in record stores named "cbimage_" plus the user's name. The prefix
            // is 8 characters, so "cbimage_cat" is listed as "cat". Load and delete add the prefix
            // back.
            filesList.append(names[i].substring(8), null);
          }
        }
        if (filesList.size() > 0) {
          Display.getDisplay(this).setCurrent(filesList);
        } else {
          showAlert(strings.get("menu.files"), 
              strings.get("error.noSavedFiles"), null, mainMenu);
        }
        return;
        
      // if selected "Top Picks"
      } else if (label.equals(strings.get("menu.toppicks")) && !trialExpired) {
        loadTopPicks();
        return;

      // if selected to turn the sound off    
      } else if (label.equals(strings.get("menu.soundOff")) && !trialExpired) {
        setSoundEnabled(false);
        return;
        
      // if selected to turn the sound on    
      } else if (label.equals(strings.get("menu.soundOn")) && !trialExpired) {
        setSoundEnabled(true);
        return;
        
      // if selected "Help"
      } else if (label.equals(strings.get("menu.help"))) {
        showHelp();
        return;
        
      // if selected "About"
      } else if (label.equals(strings.get("menu.about"))) {
        showAbout();
        return;
        
      // if selected "Exit"
      } else if (label.equals(strings.get("menu.exit"))) {
        if (strings.get("confirmexit.label") != null) {
          // The confirmation appears only when its label is defined. Otherwise Exit quits at once.
          showExitConfirm();
        } else {
          exitApp();
        }
        return;
      
      // if selected "Debug"
      } else if (label.equals("Debug")) {
        showAlert("Debug", debugLog.toString(), null, null);
      }
      
    // if the weapons list, pass on the index, switch to canvas
    } else if (displayable == weaponsList && (cmd == List.SELECT_COMMAND || 
        cmd == selectCommand)) {
      // List indices start at 0 and weapon numbers start at 1, so list entry 0 selects weapon 1.
      editorCanvas.setWeapon(weaponsList.getSelectedIndex() + 1);
      Display.getDisplay(this).setCurrent(editorCanvas);
      return;
      
    // if the top picks list, load and show the selected top pick
    } else if (displayable == topPicksList && (cmd == List.SELECT_COMMAND || 
        cmd == selectCommand)) {
      String title = topPicksList.getString(topPicksList.getSelectedIndex());
      // The placeholder entry shown while the list loads cannot be opened.
      if (title.equals(strings.get("loading"))) {
        return;
      }
      // Server indices start at 1, matching the "1. " numbering of the list entries.
      loadTopPick(topPicksList.getSelectedIndex() + 1, title);
      return;

    // if the files, set the image from the selected file
    } else if (cmd == loadCommand && filesList.getSelectedIndex() > -1) {
      String name = filesList.getString(filesList.getSelectedIndex());
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore("cbimage_" + name, false);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
            rs.getRecord(1)));
        int size = dis.readInt();
        int width = dis.readInt();
        int height = dis.readInt();
        int[] rgbData = new int[size];
        for (int i = 0; i < size; i++) {
          rgbData[i] = dis.readInt();
        }
        dis.close();
        Image image = Image.createRGBImage(rgbData, width, height, false);
        if (image != null) {
          editorCanvas.setImage(image);
          Display.getDisplay(this).setCurrent(editorCanvas);
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
        showAlert(strings.get("error.title"), 
            strings.get("error.unableToLoadFile") + ": " + ex.getMessage(), 
            null, mainMenu);
      } finally {
        try {
          rs.closeRecordStore();
        } catch (Throwable ex) { }
      }
      return;

    // if the files, delete the selected file
    } else if (cmd == deleteCommand && filesList.getSelectedIndex() > -1) {
      String name = filesList.getString(filesList.getSelectedIndex());
      try {
        RecordStore.deleteRecordStore("cbimage_" + name);
        showAlert(strings.get("menu.delete"), 
            strings.get("delete.success"), null, mainMenu);
      } catch (Throwable ex) {
        ex.printStackTrace();
        showAlert(strings.get("error.title"), 
            strings.get("error.unableToDeleteFile") + ": " + ex.getMessage(), 
            null, mainMenu);
      }
      return;

    // if "Back"
    } else if (cmd == backCommand) {
      // Back is routed by the screen that issued it. The camera is stopped before leaving it,
      // editor and list screens go to the main menu, editing forms go to the editor, and a top
      // pick goes to its list.
      if (displayable == cameraCanvas) {
        if (cameraCanvas != null) {
          cameraCanvas.stop();
        }
        Display.getDisplay(this).setCurrent(mainMenu);
        return;
      } else if (displayable == editorCanvas ||
          displayable == filesList || 
          displayable == topPicksList) {
        Display.getDisplay(this).setCurrent(mainMenu);
        return;
      } else if (displayable == weaponsList ||
          displayable == saveForm ||
          displayable == sendForm ||
          displayable == submitForm) {
        Display.getDisplay(this).setCurrent(editorCanvas);
        return;
      } else if (displayable == topPickForm) {
        Display.getDisplay(this).setCurrent(topPicksList);
        return;
      }

    // if "Dismiss"
    } else if (cmd == dismissCommand) {
      // This is the screen recorded by the most recent showAlert.
      Display.getDisplay(this).setCurrent(returnDisplayable);
      return;

    // if "Yes"
    } else if (cmd == yesCommand) {
      exitApp();
      
    // if "No"
    } else if (cmd == noCommand) {
      Display.getDisplay(this).setCurrent(mainMenu);
      return;
      
    // if "Capture", take the photo
    } else if (cmd == captureCommand) {
      cameraCanvas.capture();
  
    // if "Weapons", show the weapons list
    } else if (cmd == weaponsCommand) {
      Display.getDisplay(this).setCurrent(weaponsList);
    
    // if "Save", show form to name, prompt if overwriting, show result
    } else if (cmd == saveCommand) {
      // The save form opens only when the editor has an image. On the save form the same command
      // performs the save.
      if (displayable == editorCanvas && 
          editorCanvas.image != null) {
        showSaveForm();
        return;
      } else if (displayable == saveForm) {
        // A first save attempt does not overwrite. It asks for confirmation when the name is
        // already taken.
        saveImage(false);
        return;
      }

    // if "Send", show the send form or send the image, show result
    } else if (cmd == sendCommand && editorCanvas.image != null) {
      if (displayable == editorCanvas) {
        showSendForm();
        return;
      } else if (displayable == sendForm &&
          toField.getString() != null && toField.getString().trim().
          length() > 0) {
        Thread thread = new Thread() {
          public final void run() {
            try {
              byte[] imageBytes = NetUtil.toBytes(editorCanvas.image);
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              DataOutputStream dos = new DataOutputStream(baos);
              dos.writeUTF(appVersion);
              dos.writeUTF(toField.getString().trim());
              dos.writeUTF(fromField.getString() == null ? "" : 
                fromField.getString().trim());
              dos.writeUTF(messageField.getString() == null ?
                  "" : messageField.getString().trim());
              // The image bytes follow the four UTF strings with no length prefix, so the receiver
              // treats the rest of the request body as the image.
              dos.write(imageBytes, 0, imageBytes.length);
              dos.close();
              NetUtil.request(serverUrl + "?action=send", null, 
                  baos.toByteArray());
              showAlert(strings.get("menu.send"), 
                  strings.get("send.success"), null, editorCanvas);
            } catch (Throwable ex) {
              if (debugLog != null) {
                debugLog.append("unable to send file: " + ex + "\n");
              }
              ex.printStackTrace();
              showAlert(strings.get("error.title"), 
                  strings.get("error.unableToSendFile") + ": " + ex.getMessage(), 
                  null, editorCanvas);
            }
          }
        };
        Display.getDisplay(this).setCurrent(editorCanvas);
        thread.start();
        return;
      }

    // if "Submit", show the submit form or submit the image, show result
    } else if (cmd == submitCommand && editorCanvas.image != null) {
      if (displayable == editorCanvas) {
        showSubmitForm();
        return;
      } else if (displayable == submitForm) {
        Thread thread = new Thread() {
          public final void run() {
            try {
              byte[] imageBytes = NetUtil.toBytes(editorCanvas.image);
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              DataOutputStream dos = new DataOutputStream(baos);
              dos.writeUTF(appVersion);
              // Submissions always go to a fixed recipient with a fixed subject. Only the sender
              // field comes from the user.
              dos.writeUTF("info@mail.example");
              dos.writeUTF(submitFromField.getString() == null ? "" : 
                submitFromField.getString().trim());
              dos.writeUTF("Top pick submission");
              dos.write(imageBytes, 0, imageBytes.length);
              dos.close();
              NetUtil.request(serverUrl + "?action=submit", null, 
                  baos.toByteArray());
              showAlert(strings.get("menu.submit"), 
                  strings.get("submit.success"), null, editorCanvas);
            } catch (Throwable ex) {
              if (debugLog != null) {
                debugLog.append("unable to submit file: " + ex + "\n");
              }
              ex.printStackTrace();
              showAlert(strings.get("error.title"), 
                  strings.get("error.unableToSubmitFile") + ": " + 
                  ex.getMessage(), null, editorCanvas);
            }
          }
        };
        Display.getDisplay(this).setCurrent(editorCanvas);
        thread.start();
        return;
      }

    // if overwriting image, do overwrite
    } else if (cmd == overwriteYesCommand) {
      // The user confirmed, so the existing store is replaced.
      saveImage(true);
      
    // if not overwriting, return to the save form
    } else if (cmd == overwriteNoCommand) {
      Display.getDisplay(this).setCurrent(saveForm);
    }
  }
    
  /** 
   * Shows the save form.
   */
  private void showSaveForm() {
  
    // Forms and their fields are built once and reused, so text entered earlier is still there
    // next time.
    if (saveForm == null) {
      saveForm = new Form(strings.get("menu.save"));
      saveForm.setCommandListener(this);
      saveForm.addCommand(saveCommand);
      saveForm.addCommand(backCommand);
      // Names are limited to 20 characters.
      saveNameField = new TextField(strings.get("save.label"), "", 20, 
          TextField.ANY);
      saveForm.append(saveNameField);
    }
    Display.getDisplay(this).setCurrent(saveForm);
  }
  
  /** 
   * Saves the image in a separate thread, then shows the editor canvas.
   * If the parameter is true, saves the current record, even if the
   * file already exists.
   *  
   * @param doOverwrite if true, overwrites current saved image
   */
  private void saveImage(final boolean doOverwrite) {
    
    // get the proposed name
    String name = saveNameField.getString();
    if (name != null) {
      name = name.trim();
    }
    // A blank or all-space name is ignored and the form stays open.
    if (name == null || name.length() == 0) {
      return;
    }
    final String fileName = name;
    
    // if not overwriting, prompt if exists
    if (!doOverwrite) {
      boolean exists = false;
      String[] names = RecordStore.listRecordStores();
      for (int i = 0; names != null && i < names.length; i++) {
        // Names are compared with the prefix added, matching how the stores are listed.
        if (("cbimage_" + fileName).equals(names[i])) {
          exists = true;
          break;
        }
      }
      if (exists) {
        Form form = new Form(strings.get("menu.save"));
        form.setCommandListener(this);
        form.addCommand(overwriteYesCommand);
        form.addCommand(overwriteNoCommand);
        form.append(strings.get("save.confirmOverwrite"));
        Display.getDisplay(this).setCurrent(form);
        return;
      }
    }

    // save the image in the record store in a separate thread
    Thread thread = new Thread() {
      public final void run() {
        RecordStore rs = null;
        try {
          rs = RecordStore.openRecordStore("cbimage_" + fileName, true);
          byte[] imageBytes = NetUtil.toBytes(editorCanvas.image);
          // A new store has no records, so the image is added as record 1. An existing store has
          // record 1 replaced.
          if (rs.getNumRecords() == 0) {
            rs.addRecord(imageBytes, 0, imageBytes.length);
          } else {
            rs.setRecord(1, imageBytes, 0, imageBytes.length);
          }
          showAlert(strings.get("menu.save"), strings.get("save.success"), 
              null, editorCanvas);
        } catch (Throwable ex) {
          ex.printStackTrace();
          showAlert(strings.get("error.title"), 
              strings.get("error.unableToSaveFile") + ": " + ex.getMessage(), 
              null, editorCanvas);
        } finally {
          // If opening the store failed, rs is null. The resulting exception is swallowed here.
          try {
            rs.closeRecordStore();
          } catch (Throwable ex) { }
        }
      }
    };
    // The editor is shown right away. The result appears as a form once the background save
    // finishes.
    Display.getDisplay(this).setCurrent(editorCanvas);
    thread.start();
  }
  
  /** 
   * Shows the send form.
   */
  private void showSendForm() {
  
    if (sendForm == null) {
      sendForm = new Form(strings.get("menu.send"));
      sendForm.setCommandListener(this);
      sendForm.addCommand(sendCommand);
      sendForm.addCommand(backCommand);
      toField = new TextField(strings.get("send.toLabel"), "", 9999, 
          TextField.EMAILADDR);
      fromField = new TextField(strings.get("send.fromLabel"), "", 9999, 
          TextField.ANY);
      messageField = new TextField(strings.get("send.messageLabel"), "", 9999, 
          TextField.ANY);
      sendForm.append(toField);
      sendForm.append(fromField);
      sendForm.append(messageField);
    }
    Display.getDisplay(this).setCurrent(sendForm);
  }
  
  /** 
   * Shows the submit form.
   */
  private void showSubmitForm() {
    
    if (submitForm == null) {
      submitForm = new Form(strings.get("menu.submit"));
      submitForm.setCommandListener(this);
      submitForm.addCommand(submitCommand);
      submitForm.addCommand(backCommand);
      submitFromField = new TextField(strings.get("submit.fromLabel"), 
          "", 9999, TextField.ANY);
      submitForm.append(submitFromField);
    }
    Display.getDisplay(this).setCurrent(submitForm);
  }
  
  /** 
   * Loads the list of top picks from the server.
   */
  private void loadTopPicks() {
    topPicksList.deleteAll();
    // The placeholder is replaced once the server reply arrives. If the request fails, it stays.
    topPicksList.append(strings.get("loading"), null);
    Display.getDisplay(this).setCurrent(topPicksList);
    
    // start the new thread which builds the list
    Thread t = new Thread() {
      public final void run() {
        try {
          Vector vector = NetUtil.request(serverUrl + 
              "?action=toppicks.list", null, null);
          // The list is rebuilt from the background thread after the request completes.
          topPicksList.deleteAll();
          for (int i = 0; i < vector.size(); i++) {
            // Entries are numbered from 1 in server order, and loadTopPick relies on that order
            // for its index.
            topPicksList.append((i + 1) + ". " + vector.elementAt(i), 
                null);
          }
        } catch (Throwable ex) {
          if (debugLog != null) {
            debugLog.append("unable to retrieve top picks list: " + ex + "\n");
          }
          ex.printStackTrace();
          showAlert(strings.get("error.title"), 
              strings.get("error.unableToRetrieveTopPicks") + ": " + 
              ex.getMessage(), null, editorCanvas);
        }
      }
    };
    t.start();
  }
  
  /** 
   * Loads a particular image from the list of top picks from the 
   * server. Retrieves the image in another thread.
   * 
   * @param index the index of the image, from 1 to the size of the list
   * @param name the title of the form showing the image
   */
  private void loadTopPick(final int index, final String name) {
    
    // A new form is made for each pick, and Back from it returns to the top picks list.
    topPickForm = new Form(name);
    topPickForm.setCommandListener(this);
    topPickForm.addCommand(backCommand);
    topPickForm.append(strings.get("loading"));
    Display.getDisplay(this).setCurrent(topPickForm);

    Thread thread = new Thread() {
      public final void run() {
        HttpConnection conn = null;
        InputStream is = null;
        try {
          conn = (HttpConnection)Connector.open(serverUrl + 
              "?action=toppicks.retrieve&index=" + index);
          conn.setRequestMethod(HttpConnection.GET);
          conn.setRequestProperty("Connection", "close");
          is = conn.openInputStream();
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int i;
          // The body is read one byte at a time until end of stream, with no length limit.
          while ((i = is.read()) != -1) {
            baos.write(i);
          }
          is.close();
          baos.close();
          byte[] imgData = baos.toByteArray();
          Image image = Image.createImage(imgData, 0, imgData.length);
          topPickForm.deleteAll();
          topPickForm.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER,
              null));
        } catch (Throwable ex) {
          if (debugLog != null) {
            debugLog.append("unable to retrieve top pick: " + ex + "\n");
          }
          ex.printStackTrace();
          showAlert(strings.get("error.title"), 
              strings.get("error.unableToRetrieveTopPicks") + ": " + 
              ex.getMessage(), null, editorCanvas);
        } finally {
          try {
            is.close();
          } catch (Exception ex) { }
          try {
            conn.close();
          } catch (Exception ex) { }
        }
      }
    };
    thread.start();
  }
  
  /** 
   * Shows a confirmation before exiting the MIDlet.
   */
  private void showExitConfirm() {
    Form form = new Form(strings.get("menu.exit"));
    form.append(strings.get("confirmexit.label"));
    form.setCommandListener(this);
    form.addCommand(yesCommand);
    form.addCommand(noCommand);
    Display.getDisplay(this).setCurrent(form);
  }
  
  /** 
   * Exits this MIDlet by first calling destroyApp and then notifying the
   * framework with the notifyDestroyed method.
   */
  private void exitApp() {
    // destroyApp(false) stops and releases the camera before the framework is notified.
    destroyApp(false);
    notifyDestroyed();
  }
  
  /** 
   * Sets the sound to enabled or disabled.
   * 
   * @param enabled true to enable sound
   */
  private void setSoundEnabled(boolean enabled) {
    soundOn = enabled;
    // The menu item is replaced in place with the opposite label, so its text always offers the
    // other state. It follows Top Picks when that item is shown.
    mainMenu.setItem(strings.get("menu.toppicks") != null ? 3 : 2,
        enabled ? strings.get("menu.soundOff") : strings.get("menu.soundOn"));
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("sound", true);
      // This relies on record 1 having been added in initialize. If the store is empty, setRecord
      // throws and the setting is kept only in memory.
      rs.setRecord(1, new byte[] {enabled ? (byte)1 : (byte)0}, 0, 1);
    } catch (Throwable ex) { 
    } finally {
      try {
        rs.closeRecordStore();
      } catch (Throwable ex) { }
    }
  }
  
  /** 
   * Shows the help screen.
   */
  private void showHelp() {
    Image helpImage = null;
    try {
      helpImage = Image.createImage("/icon_help.png");
    } catch (Throwable t) { }
    // Help text may contain the two characters backslash and n, which are turned into real line
    // breaks here.
    showAlert(strings.get("menu.help"), NetUtil.replace(strings.get("help.text"),
        "\\n", "\n"), helpImage, null);
  }
  
  /** 
   * Shows the about screen with the title, copyright and version.
   */
  private void showAbout() {
    Image aboutImage = null;
    try {
      aboutImage = Image.createImage("/icon_about.png");
    } catch (Throwable t) { }
    StringBuffer buffer = new StringBuffer(100);
    buffer.append(strings.get("title"));
    buffer.append("\nCopyright Example Corp. 2005");
    buffer.append("\nversion ").append(getAppProperty("MIDlet-Version"));
    showAlert(strings.get("menu.about"), buffer.toString(), aboutImage, null);
  }

  /** 
   * Shows a form with an optional centered image and the text.
   * 
   * @param title the heading of the form
   * @param text the text to display
   * @param image to center above the text, may be null
   * @param returnTo the screen to return to afterwards, or null for current
   */
  public final void showAlert(final String title, final String text, 
                              final Image image, 
                              final Displayable returnTo) {
    Form form = new Form(title);
    if (image != null) {
      form.append(new ImageItem("", image, ImageItem.LAYOUT_CENTER | 
          ImageItem.LAYOUT_NEWLINE_AFTER, ""));
    }
    if (text != null) {
      form.append(text);
    }
    form.setCommandListener(this);
    form.addCommand(dismissCommand);
    // With no target given, dismissing returns to whatever screen is current when the form
    // appears.
    returnDisplayable = (returnTo == null) ? 
        Display.getDisplay(this).getCurrent() : returnTo;
    Display.getDisplay(this).setCurrent(form);
  }
  
  /** 
   * Checks for trial expiration date by examining MIDlet property. Does
   * nothing if Trial-Expiration-Days is missing or not a number.
   */
  public final void checkTrial() {
    try {
      // A missing property gives null, and a non-numeric one fails to parse. Both throw and are
      // caught, so the trial check is skipped and trialExpired stays false.
      int days = Integer.parseInt(getAppProperty("Trial-Expiration-Days"));
      checkTrialExpiry(days);
    } catch (Throwable t) { }
  }
  
  /** 
   * Checks for trial expiration date to show trial message.
   * 
   * @param days the length of the trial in days
   */
  private void checkTrialExpiry(final int days) {
    RecordStore rs = null;
    try {
      // if the trial start time has not been stored, store it
      long now = System.currentTimeMillis();
      long trialExpiry = now;
      // The store is created on first use. Its first record is always record ID 1, which the later
      // read depends on.
      rs = RecordStore.openRecordStore("trial", true);
      if (rs.getNumRecords() > 0) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
            rs.getRecord(1)));
        trialExpiry = dis.readLong();
        dis.close();
      } else {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeLong(trialExpiry);
        dos.close();
        byte[] data = baos.toByteArray();
        rs.addRecord(data, 0, data.length);
      }
      
      // calculate the days remaining
      long remainingDays = (days - ((now - 
          trialExpiry) / 1000 / 60 / 60 / 24));
      // After 31 days with a 30-day trial the result is -1, which is clamped so the notice never
      // shows a negative count.
      if (remainingDays < 0) {
        remainingDays = 0;
      }
      // Zero remaining days marks the trial expired, which disables every main menu item except
      // Help, About and Exit.
      if (remainingDays < 1) {
        trialExpired = true;
      }
      
      Alert notice = new Alert(strings.get("trial.title"),
          NetUtil.replace(strings.get("trial.text"), "{0}", 
              Long.toString(remainingDays)), null, 
          AlertType.INFO);
      notice.setTimeout(4500);
      // The notice times out after 4.5 seconds and then shows the main menu.
      Display.getDisplay(this).setCurrent(notice, mainMenu);
    } catch (Throwable ex) {
    } finally {
      try {
        rs.closeRecordStore();
      } catch (Throwable ex) { }
    }
  }

}
