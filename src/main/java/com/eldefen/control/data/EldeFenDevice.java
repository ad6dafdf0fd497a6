/*
 * Models one device whose settings are mirrored in a local database through DatabaseHandler. Each
 * constructor first runs setDefault and then applies its own arguments. Most getters load a value
 * from the database the first time it is asked for, spotting an unloaded field by null or the 9999
 * marker, and keep it. Some getters read the database on every call instead. Setters store the
 * value and write it to the database at once, keyed either by the database id or by macAddress, so
 * the right key must be set before they are called. The class is Parcelable but carries only a
 * subset of its fields.
 */
package com.eldefen.control.data;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

import com.eldefen.control.activities.MainActivity;
import com.eldefen.control.models.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;

public class EldeFenDevice implements Parcelable{
	/**
	 * Database row id, and the key for most reads and writes through db. It stays 9999 until a
	 * constructor, setId or the parcel replaces it.
	 */
	private long id;
	private String name = null;
	private String macAddress = null;
	private String firmwarversion = null;
	private boolean AutomaticStatus;
	/**
	 * Antifreeze, maxTemp, modulId, the three heat levels and DaRfConfig use 9999 to mean "not
	 * loaded". Their getters query the database for as long as the field still holds 9999.
	 */
	private double Antifreeze;
	private String TempsensMac;
	private String TempsensBat;
	private double maxTemp;
	private String serialnumber = null;
	private Long typeId;
	private String typeName;
	private String typeArt = null;
	private int hasError;			//Kommunikation mit dem Gerät derzeit nicht möglich?
	/**
	 * Created on demand by whichever method needs it first. The Parcel constructor leaves it null,
	 * which is why every method checks for null before using it.
	 */
	private DatabaseHandler db;
	private int modulId;
	private String pw = null;
	private int Hausautomation;
	private String maxTime=null;
	/**
	 * Filled with 28 placeholder entries by setDefault. getTimers replaces the whole list with
	 * whatever the database returns.
	 */
	private List<AutomaticTimer> Timers;
	private int maxHeatLevel;
	private int minHeatLevel;
	private int fixHeatLevel;
	private int DaRfConfig;
	private int PWon100percent;
	private int LED;
	private int HighTemp;
	
	// Device actions
	public final static String ACTION_CONNECTED = "com.eldefen.control.ACTION_EXTREMELINEDEVICE_CONNECTED"; // Gatt connected
	public final static String ACTION_STATUS_RECEIVE = "com.eldefen.control.ACTION_EXTREMELINEDEVICE_STATUS_RECEIVE"; // Status receved
	public final static String ACTION_ERROR = "com.eldefen.control.ACTION_EXTREMELINEDEVICE_ERROR"; 					// Fehler bei der Kommunikation mit dem Gerät
	
	// BLE UART Service
	public BluetoothGatt BluetoothGatt;
	/**
	 * None of these BLE handles is written to the parcel, so a device rebuilt from a Parcel has
	 * all of them null.
	 */
	public BluetoothGattService UARTService;
	public BluetoothGattCharacteristic RXcharacteristic;
	public BluetoothGattCharacteristic TXcharacteristic;
	public BluetoothGattDescriptor Descriptor;
	
	
	public EldeFenDevice(){
		setDefault();
		db = new DatabaseHandler(MainActivity.getContext());
	}
	
	/**
	 * Only macAddress is set here. id and typeId keep the 9999 from setDefault, so setters keyed
	 * by id write under 9999 until setId is called.
	 */
	public EldeFenDevice(String macAddress){
		setDefault();
		this.macAddress = macAddress;
		db = new DatabaseHandler(MainActivity.getContext());
	}
	
	
	/**
	 * Konstruktor mit Datenbank-ID, Name und Mac Adresse
	 * @param name Name des Geräts
	 * @param macAddress Mac Adresse des Geräts
	 */
	public EldeFenDevice(Long id, String name, String macAddress){
		setDefault();
		this.id = id;
		this.name = name;
		this.macAddress = macAddress;
		this.hasError = 0;
		this.typeId = (long) 2; //TODO nicht hardcoded sondern via Parameter
		this.Hausautomation = 0;
		this.PWon100percent = 0;
		this.LED = 0;
		this.HighTemp = 0;
		
		db = new DatabaseHandler(MainActivity.getContext());
	}
	
	/**
	 * Konstruktor mit Name, Mac Adresse und Seriennummer
	 * @param name Name des Geräts
	 * @param macAddress Mac Adresse des Geräts
	 * @param serialnumber Seriennummer des Geräts
	 */
	public EldeFenDevice(String name, String macAddress, String serialnumber){
		setDefault();
		this.name = name;
		this.macAddress = macAddress;
		this.serialnumber = serialnumber;
		this.hasError = 0;
		this.typeId = (long) 2; //TODO nicht hardcoded sondern via Parameter
		this.Hausautomation = 0;
		this.PWon100percent = 0;
		this.LED = 0;
		this.HighTemp = 0;
		
		db = new DatabaseHandler(MainActivity.getContext());
	}
	
	/**
	 * allgemeiner Konstruktor für alle vorhanden Daten
	 * @param id Geräte ID (aus der Datenbank, nicht die GeräteID aus dem Steuerbefehl)
	 * @param name Gerätename
	 * @param macAddress Mac Adresse des Geräts
	 * @param serialnumber Seriennummer des Geräts
	 * @param typeId Geräteart-id aus der Tabelle deviceType
	 * @param pw optionales Passwort
	 */
	public EldeFenDevice(Long id, String name, String macAddress, String serialnumber, Long typeId, String pw, String firmwarversion, String maxTime, int modul_id, int Has, int POn100, int led, int HTemp){
		// Assigns macAddress before the firmware step because setFirmwarversion stores the version
		// keyed by macAddress.
		setDefault();
		this.id = id;
		this.name = name;
		this.macAddress = macAddress;
		this.serialnumber = serialnumber;
		this.hasError = 0;
		this.typeId = typeId;
		this.pw = pw;
		
		if(firmwarversion == null){
			firmwarversion = "00.00";
		}
		// setFirmwarversion also creates db, so the null check below normally finds db already
		// set.
		this.setFirmwarversion(firmwarversion);
		this.maxTime = maxTime;
		this.modulId = modul_id;
		this.Hausautomation = Has;
		this.PWon100percent = POn100;
		this.LED = led;
		this.HighTemp = HTemp;
		
		if(this.db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
	}
	
	/**
	 * Must run before any constructor assigns its own values, because everything it sets is then
	 * overwritten by those values.
	 */
	private void setDefault(){
		this.id = 9999;
		this.hasError = 0;
		this.typeId = (long) 9999;
		this.modulId = 9999;
		this.maxHeatLevel = 9999;
		this.minHeatLevel = 9999;
		this.fixHeatLevel = 9999;
		this.DaRfConfig = 9999;
		this.AutomaticStatus = false;
		this.Antifreeze = 9999;
		this.maxTemp = 9999;
		this.Hausautomation = 0;
		
		Timers = new ArrayList<AutomaticTimer>();
		// Each placeholder gets index i, the value i-i/4 as its third argument (for example i=5
		// gives 5-1=4, and i=27 gives 27-6=21), zeros for the numeric values, and the owner id.
		// That id is still 9999 here, since constructors assign id only after this runs.
		for(int i=0;i<28;i++){
			Timers.add(new AutomaticTimer(
				i,
				false,
				i-i/4,
				0,
				0,
				0,
				this.id
			));
		}
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Replaces id with whatever the database returns for this device, which is needed before any
	 * setter that is keyed by id.
	 */
	public void setId(){
		if(this.db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		this.id = db.getIdOfDevice(this);
	}

	/**
	 * Loads the name by id only when none is held, then keeps it, so later changes in the database
	 * are not seen.
	 */
	public String getName() {
		if(this.name == null){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			name = db.getName(id);
		}
		return name;
	}
	
	public void setName(String name){
		this.name = name;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		// The database write is keyed by id, so with the default 9999 it goes to that id rather
		// than to this device's row.
		db.setName(id, this.name);
	}

	public String getMacAddress() {
		if(macAddress == null || macAddress == ""){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			macAddress = db.getMAC(id);
		}
		return macAddress;
	}
	
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
		
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}		
		db.setMAC(id, macAddress);

	}
	
	public String getSerialNumber() {
		if(serialnumber == null || serialnumber == ""){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			serialnumber = db.getSerialNumber(id);
		}
		return serialnumber;
	}
	
	public void setSerialNumber(String serialNumber) {
		this.serialnumber = serialNumber;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setSerialNumber(id, serialnumber);
	}
	
	/**
	 * Queries the device type on every call, using typeId.
	 */
	public int getDeviceIcon(){
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		return db.getDeviceType(typeId).getIcon();
	}
	
	private String getDeviceTypeName(){
		if(typeName == ""){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			typeName = db.getDeviceType(typeId).getName();
		}
		return typeName;
	}
	
	public void setPW(String pw){
		this.pw = pw;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setPW(id, this.pw);
	}
	
	public String getPW(){
		if( pw == null || pw == ""){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			pw = db.getPW(id);
		}
		return pw;
	}

	public int isError() {
		return hasError;
	}
	
	public void setError(int error) {
		this.hasError = error;
	}

	public Long getTypeId() {
		return typeId;
	}
	
	/**
	 * Looked up through typeId once and then kept. A later setTypeId does not clear it.
	 */
	public String getTypeArt(){
		if(typeArt == null){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			typeArt = db.getDeviceType(typeId).getArt();
		}
		return typeArt;
	}
	
	/**
	 * Cached in the same way as typeArt, keyed by the typeId current at the first call.
	 */
	public String getTypeName(){
		if(typeName == null){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			typeName = db.getDeviceType(typeId).getName();
		}
		return typeName;
	}

	public void setTypeId(Long typeId) {
		this.typeId = typeId;
	}
	
	
	/**
	 * A null argument becomes "01.01", whereas the full constructor and getFirmwarversion fall
	 * back to "00.00". The write is keyed by macAddress.
	 */
	public void setFirmwarversion(String Version){
		if(Version == null){
			Version = "01.01";
		}
		this.firmwarversion = Version;

		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setDeviceFirmware(this.firmwarversion, this.macAddress);
	}
	
	/**
	 * Liefert die Firmwareversion, falls nötig aus der Datenbank geladen
	 * @return Firmwareversion
	 */
	public String getFirmwarversion(){
		// A stored value that is loaded here also goes back through setFirmwarversion, so it is
		// written to the database again. If any step throws, "00.00" is kept in memory only.
		if(firmwarversion == null || firmwarversion == ""){
			try{			
				if(db == null){
					db = new DatabaseHandler(MainActivity.getContext());
				}
				setFirmwarversion(db.getDeviceFirmware(macAddress));
			}
			catch(Exception e){
				firmwarversion="00.00";
			}
		}
		return firmwarversion;
	}
	
	/**
	 * True when the stored version is above major.minor, with both parts of the stored string
	 * parsed in base 36. Example: stored "01.0A" gives 1 and 10, so (1, 9) returns true and (1,
	 * 10) returns false. The method reads the field directly, not through getFirmwarversion.
	 */
	public boolean isFirmwarversionNewerAs(int major, int minor){
		String[] version = firmwarversion.split("\\.");
		
		if(major < Integer.parseInt(version[0],36)){
			return true;
		}
		else if(major == Integer.parseInt(version[0],36)){
			if(minor < Integer.parseInt(version[1],36)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Both parts of the argument are also parsed in base 36, so "01.0A" is treated as (1, 10).
	 */
	public boolean isFirmwarversionNewerAs(String version){
		String[] versions = version.split("\\.");
		return isFirmwarversionNewerAs(Integer.parseInt(versions[0],36), Integer.parseInt(versions[1],36));
	}
	
	/**
	 * Writes only when the value changes, and then always opens a new DatabaseHandler. The write
	 * is keyed by macAddress.
	 */
	public void setModul_id(int modul_id){
		if(this.modulId != modul_id){
			this.modulId = modul_id;
			db = new DatabaseHandler(MainActivity.getContext());
			db.setDeviceModulId(this.modulId,this.macAddress);
		}
	}
	
	/**
	 * A stored value of 9999 causes a reload on every call.
	 */
	public int getModul_id(){
		if(modulId == 9999){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			
			modulId = db.getDeviceModulId(macAddress);
		}
		return modulId;
	}
	
	public String getModul_id_str(){
		// Two-digit uppercase hex: for example, 10 becomes "0x0A".
		return String.format("0x%02X",getModul_id());
	}
	
	/**
	 * When neither the field nor the database has a value, "12:00" is kept in memory but not
	 * written to the database.
	 */
	public String getMaxTime(){
		if(maxTime == null){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			maxTime = db.getDeviceMaxTime(macAddress);
		}
		if(maxTime == null){
			maxTime = "12:00";
		}
		return maxTime;
	}
	
	public void setMaxTime(String maxTime){
		this.maxTime = maxTime;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setDeviceMaxTime(this.maxTime,macAddress);
	}
	
	/**
	 * The list is stored as given, not copied, and then written to the database in full under id.
	 */
	public void setTimers(List<AutomaticTimer> timers){
		Timers = timers;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setDeviceTimers(Timers,id);
	}
	
	/**
	 * An index at or beyond the list size appends the timer instead: with 28 entries, index 30
	 * lands at position 28. Only this one timer is written.
	 */
	public void setTimer(int index, AutomaticTimer timer){
		if(index < Timers.size()){
			Timers.set(index, timer);
		}
		else{
			Timers.add(timer);
		}
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setDeviceTimer(timer,id);
	}
	
	/**
	 * When the index is out of range, the list is reloaded from the database first. If it is still
	 * out of range, a new timer is created through setTimer. In every case the whole list is
	 * written back afterwards.
	 */
	public void updateTimer(int index, boolean isRepeating, double temp, int hour, int minute){
		if(Timers.size() > index){
			Timers.get(index).update(isRepeating, temp, hour, minute);
		}
		else{
			Timers = db.getDeviceTimers(id);
			if(Timers.size() > index){
				Timers.get(index).update(isRepeating, temp, hour, minute);
			}
			else{
				setTimer(index, new AutomaticTimer(0,isRepeating,index,temp,hour,minute,id));
			}
		}
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setDeviceTimers(Timers,id);
	}
	
	/**
	 * Reads the database on every call, discarding any in-memory changes and placeholders.
	 */
	public List<AutomaticTimer> getTimers(){
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		Timers = db.getDeviceTimers(id);
		return Timers;
	}
	
	/**
	 * Always read again from the database by id. The field only holds the last result.
	 */
	public boolean getAutomaticStatus(){
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		AutomaticStatus = db.getAutomaticStatus(id);
		return AutomaticStatus;
	}
	
	public void setAutomaticStatus(boolean status){
		AutomaticStatus = status;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setAutomaticStatus(id, AutomaticStatus);
	}
	
	public double getAntifreeze(){
		if( Antifreeze == 9999 ){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			Antifreeze = db.getAntifreeze(id);
		}
		return Antifreeze;
	}

	public void setAntifreeze(double antifreeze) {
		Antifreeze = antifreeze;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setAntifreeze(id, Antifreeze);
	}
	
	/**
	 * Skips the write only when the very same String reference is passed again. The write is keyed
	 * by macAddress.
	 */
	public void setTempsens(String TempsensMac) {
		if(this.TempsensMac != TempsensMac){
			this.TempsensMac = TempsensMac;
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			db.setTempsens(this.TempsensMac, macAddress);
		}
	}
	
	/**
	 * Both sensor getters reload on every call, keyed by macAddress.
	 */
	public String getTempsens(){
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		TempsensMac = db.getTempsens(macAddress);
		return TempsensMac;
	}
	
	public String getTempsensBat(){
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		TempsensBat = db.getTempsensBat(macAddress);
		return TempsensBat;
	}
	
	public double getMaxTemp(){
		if(maxTemp == 9999 ){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			maxTemp = db.getMaxTemp(id);
		}
		return maxTemp;
	}
	
	public void setMaxTemp(double temp){
		maxTemp = temp;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setMaxTemp(id, maxTemp);
	}
	
	/**
	 * All three heat-level getters and getDaRfConfig are keyed by macAddress, not by id.
	 */
	public int getMaxHeatLevel() {
		if(maxHeatLevel == 9999){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			maxHeatLevel = db.getDeviceMaxHeatLevel(macAddress);
		}
		return maxHeatLevel;
	}

	public void setMaxHeatLevel(int maxHeatLevel) {
		this.maxHeatLevel = maxHeatLevel;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setDeviceMaxHeatLevel(this.maxHeatLevel, this.macAddress);
	}

	public int getMinHeatLevel() {
		if(minHeatLevel == 9999){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			minHeatLevel = db.getDeviceMinHeatLevel(macAddress);
		}
		return minHeatLevel;
	}

	public void setMinHeatLevel(int minHeatLevel) {
		this.minHeatLevel = minHeatLevel;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setDeviceMinHeatLevel(this.minHeatLevel, this.macAddress);
	}

	public int getFixHeatLevel() {
		if(fixHeatLevel == 9999){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			fixHeatLevel = db.getDeviceFixHeatLevel(macAddress);
		}
		return fixHeatLevel;
	}

	public void setFixHeatLevel(int fixHeatLevel) {
		this.fixHeatLevel = fixHeatLevel;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setDeviceFixHeatLevel(this.fixHeatLevel, this.macAddress);
	}

	public int getDaRfConfig() {
		if(DaRfConfig == 9999){
			if(db == null){
				db = new DatabaseHandler(MainActivity.getContext());
			}
			DaRfConfig = db.getDeviceDaRfConfig(macAddress);
		}
		return DaRfConfig;
	}

	public void setDaRfConfig(int DaRfConfig) {
		this.DaRfConfig = DaRfConfig;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setDeviceDaRfConfig(this.DaRfConfig, this.macAddress);
	}
	
	/**
	 * Stored as 1 or 0 in this object only. No database write happens here, though the value is
	 * parceled.
	 */
	public void setHausautomation(boolean status){
		if(status){
			this.Hausautomation = 1;
		}
		else{
			this.Hausautomation = 0;
		}
	}
	
	public int getHausautomation(){
		return this.Hausautomation;
	}

	/**
	 * getPWon100percent, getLED and getHighTemp each reread by id, overwriting any value that came
	 * from a constructor or the parcel.
	 */
	public int getPWon100percent() {
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		PWon100percent = db.getPWon100percent(id);
		return PWon100percent;
	}

	public void setPWon100percent(int pWon100percent) {
		PWon100percent = pWon100percent;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setPWon100percent(id, PWon100percent);
	}

	public int getLED() {
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		LED = db.getLED(id);
		return LED;
	}

	public void setLED(int lED) {
		LED = lED;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setLED(id, LED);
	}

	public int getHighTemp() {
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		HighTemp = db.getHighTemp(id);
		return HighTemp;
	}

	public void setHighTemp(int highTemp) {
		HighTemp = highTemp;
		if(db == null){
			db = new DatabaseHandler(MainActivity.getContext());
		}
		db.setHighTemp(id, HighTemp);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Devices are equal when their MAC addresses match. The field is read directly, so this
		// object's macAddress must be non-null.
		if(obj == null || !(obj instanceof EldeFenDevice)){
			return false;
		}
		else{
			EldeFenDevice o = (EldeFenDevice) obj;
			return this.macAddress.equals(o.macAddress);
		}
	}
	
	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}
 
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the reads in the Parcel constructor. typeId is unboxed, so it
		// must not be null. pw, firmware, timers and settings are not written and are reloaded
		// from the database later.
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(macAddress);
		dest.writeString(serialnumber);
		dest.writeString(typeName);
		dest.writeInt(hasError);
		dest.writeLong(typeId);
		dest.writeInt(Hausautomation);
		dest.writeInt(PWon100percent);
		dest.writeInt(LED);
		dest.writeInt(HighTemp);
	}

	public static final Parcelable.Creator<EldeFenDevice> CREATOR
            = new Parcelable.Creator<EldeFenDevice>() {
        public EldeFenDevice createFromParcel(Parcel in) {
            return new EldeFenDevice(in);
        }
  
        public EldeFenDevice[] newArray(int size) {
            return new EldeFenDevice[size];
        }
    };
    
    /**
     * Starts from setDefault like the public constructors, so Timers holds the placeholders and the
     * 9999-guarded getters look their values up. Opens no database: db is created by the first
     * getter that needs it.
     */
    private EldeFenDevice(Parcel in) {
    	setDefault();
    	// Reads in exactly the same order that writeToParcel writes.
    	id = in.readLong();
    	name = in.readString();
    	macAddress = in.readString();
    	serialnumber = in.readString();
    	typeName = in.readString();
    	hasError = in.readInt();
    	typeId = in.readLong();
    	Hausautomation = in.readInt();
    	PWon100percent = in.readInt();
        LED = in.readInt();
        HighTemp = in.readInt();
    }
}
