/*
 * Sends a firmware image on its own thread through the SetupService's IR blaster. It checks the
 * two-byte header, sends a start packet, then streams 531-byte packets and reports progress as a
 * percentage after each one. A failed send, or the blaster status at the end, is mapped to a
 * numeric result. The finally block reports that result and clears the service's firmwareThread.
 */
package com.elvora.control.core;

import com.elvora.control.ErrorCodes;
import com.elvora.driver.ErrorCode;

class FirmwareUpdateThread extends Thread
{
	final SetupService controller;
	/**
	 * 0 means success; run passes this value to notifyFirmwareFinished when it ends.
	 */
	public int result = 0;
	
	private byte[] firmware = null;
	private boolean updating = false;
	
	public FirmwareUpdateThread(SetupService aController, byte[] aData)
	{
		super();
		controller = aController;
		
		if(aData != null)
		{
			firmware = aData;
		}
		else
		{
			result = 18;
		}
	}

	/**
	 * Reads the blaster status and maps it to result: 0 on success, 20, 18 or 19 for the listed
	 * failures, and 1 for any other status.
	 */
	private void reportResult()
	{
		ErrorCode code = controller.irBlaster.getBlasterStatus();
		
		switch(code)
		{
			case SUCCEEDED:
			{
				result = 0;
				break; // Firmware update succeed
			}
			case BAD_FDRA:
			{
				result = 20;
				break; // Firmware update has failed
			}
			case INCORRECTSEQNUMBER:
			case INVALIDIMAGE:
			case DECRYPTFAILED:
			{
				result = 18;
				break; // Firmware update has failed
			}
			case INVALIDCOMMAND:
			{
				result = 19;
				break; // Firmware update has failed
			}
			default:
			{
				result = 1;
				break;
			}
		}		
		
    	controller.logger.info("Firmware result: " + code.toString() + " - " + result);
	}

	/**
	 * Only clears the flag, so the packet in flight finishes and the loop stops before sending the
	 * next one.
	 */
	public void cancelUpdate()
	{
		updating = false;
	}	

	@Override
	public void run()
	{
		try
		{
			updating = true;
			controller.logger.info("Start updating firmware");

    		controller.startFirmwareTimer();

			long st = System.currentTimeMillis();

			// This clears the 18 that a null image set in the constructor; a null image then fails
			// at firmware.length and ends in the catch with result 1.
			result = 0;
		
			int dataLen = firmware.length;
			// The packet count is stored high byte first, for example 0x01 0x02 gives 1*256+2 =
			// 258. firmware[0] is signed, so a first byte of 0x80 or more gives a negative count,
			// which the check below rejects.
			int packetNum = ((firmware[0] * 256) + (firmware[1] & 255));
			
			controller.logger.info("----- firmware packets : " + packetNum);
 
			// Check the length of the firmware ------------------------------------------------------------	
			if(packetNum <= 0 || (packetNum * 531) > (dataLen - 2)) 
			{
				result = 18;
				return;
			}

			// Send first firmware packet ------------------------------------------------------------------
			boolean ok = controller.irBlaster.startSecureFlashLoad(new byte[] { firmware[0], firmware[1] });

			if(ok)
			{
				int seq = 0;

				// Start sending the rest ------------------------------------------------------------------
				for(int i = 0; i < packetNum && updating; i++)
				{
					byte[] temp = new byte[531];
    	    		// Packet i starts at offset 2 + i*531, so packet 1 starts at 533. The length
    	    		// check above keeps the last copy inside the array.
    	    		System.arraycopy(firmware, (2 + (i * temp.length)), temp, 0, 531);

					ok = controller.irBlaster.continueSecureFlashLoad(temp, seq);

					if(!ok)
					{
						reportResult();
						return;
					}

					// This uses integer division, so with 258 packets the first reports 0 and only
					// the last reports 100.
					controller.notifyFirmwareProgress(((i + 1) * 100) / packetNum);

    				seq++;
					
					Thread.sleep(5); // Give other threads a little time
				} // for

				// updating is false here only if cancelUpdate ran while packets were being sent.
				if(updating)
				{
					st = System.currentTimeMillis() - st;
					controller.logger.info("Firmware update completed: " + st);
					
					reportResult();
				}
				else
				{
					result = ErrorCodes.firmwareUpdateTimedOut; // cancelled: no success, the code FirmwareTimeoutTask reports too
				}
			}
			else
			{
				reportResult();
				controller.logger.error("----- firmware start packet: failed");
			}
		}
		catch(Exception e)
		{
			controller.logger.error("Firmware update: " + e.toString());
			
			result = 1;
		}
		finally
		{
	    	controller.notifyFirmwareFinished(result);
			controller.firmwareThread = null;
		}
	}
}
