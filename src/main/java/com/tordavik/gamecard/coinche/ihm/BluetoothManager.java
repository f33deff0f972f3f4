package com.tordavik.gamecard.coinche.ihm;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tordavik.gamecard.coinche.core.CoincheResources;
import com.tordavik.gamecard.coinche.tools.ExceptionManager;
import com.tordavik.gamecard.coinchelite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Lists nearby Bluetooth devices so the player can pick a host to join. The device list, the
 * chosen index and the display list are static, so getChoosedDevice() can be read by the next
 * activity after this one has finished.
 */
public class BluetoothManager extends ListActivity {
  
  private static final String LOG_TAG = "BluetoothManager";
  
  protected int gameInfo;
  protected String login;

  // member fields
  private static List<BluetoothDevice> deviceList;
  /**
   * Set in onListItemClick to the clicked row; it indexes deviceList because addDevice appends to
   * deviceList and currentItemList together, keeping both in the same order.
   */
  private static int currentDeviceIndex;
  
  // Request codes used for the Bluetooth activities
  public static final int REQUEST_ENABLE_DISCOVERABLE = 1;
  private static final int REQUEST_ENABLE_BT = 2;
  
  private static final String DEVICE_NAME = "device_name";
  private static final String DEVICE_ADDRESS = "device_address";
  
  // data for display
  private static List<HashMap<String, String>> currentItemList;
  
  /**
   * Stays null when no adapter was found; every error path below calls modeChooser without a null
   * check, so they all rely on initBluetoothManager having set it first.
   */
  private static ModeChooser modeChooser = null;

  /**
   * Receiver of Bluetooth messages (set in the initDevices function)
   */
  private BroadcastReceiver mReceiver;

  /**
   * init bluetooth functions
   * @param gameModeChooser the caller activity
   * @param login the player login
   */
  public static void initBluetoothManager(final ModeChooser gameModeChooser, final String login) {
    // Stores the adapter in shared resources before starting the activity, because
    // onActivityResult and initDevices read it from there rather than from a field.
    try {
      // Init Bluetooth
      CoincheResources.getCoincheResources().mBluetoothAdapter = BluetoothManager.initBluetooth(gameModeChooser);
      if (CoincheResources.getCoincheResources().mBluetoothAdapter == null) {
        gameModeChooser.getWarningToastHandler().createToast(R.string.toast_bluetooth_unavailable, false);
        modeChooser = null;
      } else {
        modeChooser = gameModeChooser;
        
        // start the BluetoothManager activity
        Intent intent = new Intent(modeChooser, BluetoothManager.class);
        // Needed when the context passed in is not an activity task context; it also places this
        // list in a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Value 2 is passed on to ClientPositionIHM as game_info; any value other than 3 there
        // selects the Bluetooth connection.
        intent.putExtra("game_info", ModeChooser.BLUETOOTH_GAME);
        intent.putExtra("login", login);
        
        gameModeChooser.startActivity(intent);
        
      }
    } catch (Exception e1) {
      e1.printStackTrace();
      ExceptionManager.getExceptionManager().addException(e1);
      gameModeChooser.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
      gameModeChooser.doBack();
    }  
  }
  
  //***********************************************
  // ANDROID FUNCTIONS
  //***********************************************
  
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    try {
      // manage intent arguments
      Intent intent = this.getIntent();
      if (intent != null) {
        // Defaults to 3 when the extra is missing, which ClientPositionIHM treats as a socket game
        // rather than Bluetooth.
        this.gameInfo = intent.getIntExtra("game_info", ModeChooser.INTERNET_GAME);
        this.login = intent.getStringExtra("login");
      }
      
      // set this device Visible
      this.setVisible();
    } catch (Exception e1) {
      e1.printStackTrace();
      ExceptionManager.getExceptionManager().addException(e1);
      modeChooser.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
      modeChooser.doBack();
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    try {
      // Define Exception management
      Thread.setDefaultUncaughtExceptionHandler(ExceptionManager.getExceptionManager());
    } catch (Exception e1) {
      e1.printStackTrace();
      ExceptionManager.getExceptionManager().addException(e1);
      modeChooser.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
      modeChooser.doBack();
    }
  }
  
  //***********************************************
  // BLUETOOTH FUNCTIONS
  //***********************************************
  
    
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Flow: discoverable request, then the enable-Bluetooth request if the adapter is off, then
    // initDevices. A result code of 0 (cancelled) at either step closes the list.
    try {
      // If the request is for Discoverability
      if (requestCode == REQUEST_ENABLE_DISCOVERABLE) {
        // If Discoverability is activated or not
        if (resultCode == RESULT_CANCELED) {
          // If discoverability is not activated -> exit
          modeChooser.getWarningToastHandler().createToast(R.string.toast_bluetooth_unavailable, false);
          finish();
        } else {
          try {
            // Initialise list of devices available
            // Started afresh on each visit, like the displayed list, so that a row's position
            // gives its device.
            deviceList = new ArrayList<BluetoothDevice>();
            
            // Discovery and bonded-device lookup need the adapter on, so the list is built only
            // after the user agrees to enable it.
            if (!CoincheResources.getCoincheResources().mBluetoothAdapter.isEnabled()) {
              Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
              startActivityForResult(intent, REQUEST_ENABLE_BT);
            } else {
              this.initDevices();
            }

          } catch (Exception e2) {
            ExceptionManager.getExceptionManager().addException(e2);
            finish();
          }
        }
      } else if (requestCode == REQUEST_ENABLE_BT) {
        if (resultCode == RESULT_CANCELED) {
          // If bluetooth is not activated
          modeChooser.getWarningToastHandler().createToast(R.string.toast_bluetooth_unavailable, false);
          finish();
        } else {
          try {
            this.initDevices();
          } catch (Exception e2) {
            ExceptionManager.getExceptionManager().addException(e2);
            finish();
          }           
        }
      }
    } catch (Exception e1) {
      e1.printStackTrace();
      ExceptionManager.getExceptionManager().addException(e1);
      modeChooser.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
      modeChooser.doBack();
    }
  }

  @Override
  protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
    try {
      // Stored before backMethod() finishes this list, because the next activity reads the choice
      // through getChoosedDevice() only after this one has gone.
      currentDeviceIndex = position;
    
      backMethod();
    
      Intent intent = new Intent(this, ClientPositionIHM.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("game_info", this.gameInfo);
      intent.putExtra("login", this.login);
      intent.putExtra("game_name", "none");
      intent.putExtra("password", "none");
      startActivity(intent);
    } catch (Exception e1) {
      e1.printStackTrace();
      ExceptionManager.getExceptionManager().addException(e1);
      modeChooser.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
      modeChooser.doBack();
    } 
  }
  
  // GETTER AND SETTER
  public static BluetoothDevice getChoosedDevice() {
    // Throws if deviceList is still null or the index is out of range, so it must only be called
    // after a row was clicked.
    return deviceList.get(currentDeviceIndex);
  }

  // BLUETOOTH MANAGEMENT
  /**
   * init bluetooth functions
   * @param gameModeChooser the caller activity
   * @return the BluetoothAdapter
   */
  public static BluetoothAdapter initBluetooth(final Activity gameModeChooser) {
    // Check bluetooth is available on this device
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null) {
      // Device does not support Bluetooth
      Log.i(LOG_TAG, "initBluetooth() Bluetooth is not available");
      return null;
    } else {
      Log.i(LOG_TAG, "initBluetooth() Bluetooth is now available");
    }
    return bluetoothAdapter;
  }
  
  /**
   * Make this device visible for any device
   */
  public void setVisible() {
    // Activate discoverable
    Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
    // Asks for 300 seconds of visibility; the system may adjust or refuse it, and a refusal comes
    // back as result code 0.
    discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
    startActivityForResult(discoverableIntent, REQUEST_ENABLE_DISCOVERABLE);
  }

  /**
   * Add an item in the displayed item list and the device list
   * @param device the device to add
   */
  private void addDevice(final BluetoothDevice device) {
    // Must stay paired with the currentItemList add below so that list positions map to the same
    // device.
    deviceList.add(device);
    
    HashMap<String, String> map = new HashMap<String, String>();
    map.put(DEVICE_NAME, device.getName());
    map.put(DEVICE_ADDRESS, device.getAddress());

    currentItemList.add(map);
  }

  /**
   * refresh display if a new item is added in the list 
   */
  private void refreshDevicesDisplay() {
    String[] from = new String[] { DEVICE_NAME, DEVICE_ADDRESS };
    // simple_list_item_1 has only text1, so only the name is shown; the address mapping has no
    // view to fill.
    SimpleAdapter adapter = new SimpleAdapter(this, currentItemList, android.R.layout.simple_list_item_1, from,
        new int[] { android.R.id.text1, android.R.id.text2 });
    
    this.setListAdapter(adapter);
    this.setTitle("Device List");
  }
  
  /**
   * Init bluetooth element - paired list, receiver, discovery
   */
  public void initDevices() {
    // Initialise list of items
    currentItemList = new ArrayList<HashMap<String, String>>();
    
    // Get the paired Bluetooth devices
    Set<BluetoothDevice> pairedDevices = CoincheResources.getCoincheResources().mBluetoothAdapter.getBondedDevices();
    // Add the name and address to an array adapter and show in a ListView
    if (pairedDevices.size() > 0) {
      for (BluetoothDevice device : pairedDevices) {
        this.addDevice(device);
      }
    }
    
    // Set the visible display of list
    this.refreshDevicesDisplay();
    
    // Create a BroadcastReceiver for ACTION_FOUND
    mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
          try {
            Log.i(LOG_TAG, "BroadcastReceiver.onReceive intent" + intent.getAction());
            // When discovery finds a device
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
              // Get the BluetoothDevice object from the Intent
              Log.i(LOG_TAG, "BroadcastReceiver.onReceive check");
              BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
              // Devices with no name or address are skipped; the match below needs both fields.
              if ((device == null) || (device.getName() == null) || (device.getAddress() == null)) {
                return;
              }              
              boolean deviceFound = false;

              // A device counts as already listed only when both its name and address equal those
              // of an existing entry, so a renamed device gets a second row.
              for (BluetoothDevice device2 : deviceList) {
                if ((device2 != null) && (device2.getName() != null) && device2.getName().equals(device.getName())
                    && (device2.getAddress() != null) && device2.getAddress().equals(device.getAddress())) {
                  deviceFound = true;
                  break;
                }
              }
              if (!deviceFound) {              
                Log.i(LOG_TAG, "BroadcastReceiver.onReceive add");
                // The device is not listed yet, add it
                addDevice(device);

                // Set the visible display of list
                refreshDevicesDisplay();                
              }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
              // Nothing to do when discovery is finished
            }
          } catch (Exception e) {
            ExceptionManager.getExceptionManager().addException(e);
            modeChooser.getWarningToastHandler().createToast(R.string.toast_unknown_error, true);
            modeChooser.doBack();
          }
        }
    };
    // Register the BroadcastReceiver (unregistered in backMethod)
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    registerReceiver(mReceiver, filter);

    // Discover new device
    CoincheResources.getCoincheResources().mBluetoothAdapter.startDiscovery();  
  }
  
  @Override
  public void onBackPressed() {
    backMethod();
  }
  
  protected void backMethod() {
    // mReceiver is null when initDevices never ran, so unregistering is skipped then; a second
    // call would unregister the same receiver twice.
    if (mReceiver != null) {
      unregisterReceiver(mReceiver);
    }
    finish();
  }

}
