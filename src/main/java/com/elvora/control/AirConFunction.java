/*
 * Describes one controllable air-conditioner function: id, name, widget type, function-type code
 * and the enabled and fixed flags. It round-trips through an "ACFI" XML element, with write
 * producing the attributes that read parses, and through a Parcel, whose write and read orders
 * must match. Parent and CurrentAirConState are set by callers, and neither format carries them.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvora.util.AppLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class AirConFunction implements Parcelable {

	public String Name = "";
	public int Id = 0;
	
	private int functionType = 0;
	private int widgetType = 1;
	private boolean enabled = true;
	private boolean fixed = true;
	
	private AirConDevice parent = null;
	
	public AirConState CurrentAirConState = null;

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		
	    public AirConFunction createFromParcel(Parcel in) {
	        return new AirConFunction(in); 
	    }
	    
	    public AirConFunction[] newArray(int size) {
	        return new AirConFunction[size];
	    }
	};
	
	AirConFunction(Parcel in) {
		readFromParcel(in);
	}

	public AirConFunction() {
		
	}
	
	/**
	 * A non-original function (isOriginal false) starts disabled, an original one enabled.
	 */
	public AirConFunction(int id, String name, int widget, int functionType, boolean isOriginal) {
		
		Id = id;
		Name = name;
		
		widgetType = widget;
		this.functionType = functionType;
		fixed = isOriginal;
		
		if (!fixed) {
			enabled = false;
		}
		else {
			enabled = true;
		}
	}
	
	public int getFunctionType() {
		return functionType;
	}

	public AirConDevice getParent() {
		return parent;
	}
	
	public int getWidgetType() {
		return widgetType;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isFixed() {
		return fixed;
	}

	/**
	 * Reads attributes of the element the parser is on without moving the parser. Every attribute
	 * is optional: a missing or unparsable number keeps the current field, and Name becomes null
	 * when N is absent. Returns false only when an error escapes the inner handlers.
	 */
	public boolean read(XmlPullParser reader) {
		
		boolean result = true;
		
		AppLogger logger = AppLogger.getInstance();
		
		try {
			String ids = reader.getAttributeValue(null, "ID");
			
			if (ids != null) {
				
				try {
					Id = Integer.parseInt(ids);
					
					// Ids 50 to 99 are moved up by 50, so 57 becomes 107. write stores the moved
					// id, and reading 107 back leaves it as is because it lies outside this range.
					if (Id >= 50 && Id < 100) {
						Id -= 50;
						Id += 100;
					}
				}
				catch(Exception e) {
					logger.error("Invalid function Id: " + ids);
					logger.logException(e);
				}
			}
			
			Name = reader.getAttributeValue(null, "N");
			
			String wtp = reader.getAttributeValue(null, "WTP");

			if (wtp != null) {
				
				try {
					widgetType = Integer.parseInt(wtp);
				}
				catch(Exception e) {
					
					logger.logException(e);
				}
			}
			
			String ftp = reader.getAttributeValue(null, "FTP");

			if (ftp != null) {
				
				try {
					functionType = Integer.parseInt(ftp);
				}
				catch(Exception e) {
					
					logger.logException(e);
				}
			}
			
			String fx = reader.getAttributeValue(null, "FX");

			if (fx != null) {
				
				try {
					int fxi = Integer.parseInt(fx);
					
					// 1 is true and any other number false, as write() gives 1/0.
					fixed = (fxi == 1);
				}
				catch(Exception e) {
					
					logger.logException(e);
				}
			}
			
			String enbl = reader.getAttributeValue(null, "ENBL");

			if (enbl != null) {
				
				try {
					int fen = Integer.parseInt(enbl);
					
					// As with FX, only 1 enables the function.
					enabled = (fen == 1);
				}
				catch(Exception e) {
					
					logger.logException(e);
				}
			}
		} 
		catch (Exception e) {
			
			result = false;
			logger.logException(e);
		}
		
		return result;
	}
	
	/**
	 * Must read in the order writeToParcel writes: Id, Name, widgetType, functionType, then
	 * enabled and fixed as 1 or 0 ints.
	 */
	public void readFromParcel(Parcel parcel) {

		try {
			Id = parcel.readInt();
			Name = parcel.readString();
			widgetType = parcel.readInt();
			functionType = parcel.readInt();
			enabled = (parcel.readInt() == 1);
			fixed = (parcel.readInt() == 1);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	public void setEnabled(boolean enabled) {
		
		if (this.enabled != enabled) {
			this.enabled = enabled;
		}
	}
	
	/**
	 * Logs the old and new code before replacing it; no range check is made on the new code.
	 */
	public void setFunctionType(int type) {
		
		AppLogger.getInstance().developer("---------- Set Function Mode: " + functionType + " -> " + type);

		functionType = type;
	}
	
	public void setParent(AirConDevice parent) {
		this.parent = parent;
	}
	
	@Override
	public String toString() {
		return Name;
	}
	
	/**
	 * Returns false when writer is null or the serializer throws. Only the ACFI start and end tags
	 * are written, so the caller must start and end the enclosing document.
	 */
	public boolean write(XmlSerializer writer) {
		
		boolean result = false;
		
		if (writer != null) {
			try {
				
				writer.startTag(null, "ACFI");
				
				writer.attribute(null, "ID", Integer.toString(Id));
				writer.attribute(null, "N", Name);
				writer.attribute(null, "WTP", Integer.toString(widgetType));
				writer.attribute(null, "FTP", Integer.toString(functionType));
				
				// Booleans are written as 1 or 0 to match the checks in read.
				writer.attribute(null, "ENBL", Integer.toString(enabled ? 1 : 0));
				writer.attribute(null, "FX", Integer.toString(fixed ? 1 : 0));

				writer.endTag(null, "ACFI");
				
				result = true;
			}
			catch(Exception e) {
				
				AppLogger.getInstance().logException(e);
			}
		}
		
		return result;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		try {
			
			parcel.writeInt(Id);
			parcel.writeString(Name);
			parcel.writeInt(widgetType);
			parcel.writeInt(functionType);
			parcel.writeInt(enabled ? 1 : 0);
			parcel.writeInt(fixed ? 1 : 0);
			
			AppLogger.getInstance().developer("---------- Writing AirConFunction: " +
					Id + " - " + Name + " - " + widgetType + " - " + functionType + " - " + enabled + " - " + fixed);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
}
