/*
 * Turns text into a PDF417 barcode bitmap and encodes it as a hex string for a pipe-delimited
 * graphic record. Callers first set the DPI, the column count, the maximum rows and the module
 * width, because all four are read when the image is built. getBarcodeGTI calls getBarcodeImage,
 * which retries generation, then passes the image to bmpToHex. The PDF417Bean, the overflow flag
 * and the two policy flags are kept across calls, so settings and row height carry from one
 * barcode to the next.
 */
package barcode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.BooleanUtils;
import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;

public class Barcode4jWrapper {
	/**
	 * Appended after each value passed to setBarcodeData. It defaults to empty, so values are
	 * joined directly.
	 */
	private String fieldDelimiter = "";
    private StringBuilder barcodeData = new StringBuilder();
    /**
     * Sorted by location so getDebugBarcodeData can walk keys in order. A repeated location
     * replaces the earlier value.
     */
    private final SortedMap<Integer, String> dataLookup = new TreeMap<Integer, String>();
    /**
     * Read when getBarcodeImage builds its canvas and written into the record, so setDPI must be
     * called first; it starts at 0.
     */
    private int dpi;
    private PDF417Bean bean = new PDF417Bean();
	private boolean overflow = false;
	private boolean allowOverflow = false;
	/**
	 * Chooses stricter recovery in getBarcodeImage: trim one character at a time, and throw rather
	 * than retry when the rows cannot fit.
	 */
	private boolean barcodeExceptions = false;

	public Barcode4jWrapper() {
        // BooleanUtils.toBoolean accepts values such as "true", "yes" or "on" without regard to
        // case, and gives false when the variable is unset.
        barcodeExceptions = BooleanUtils.toBoolean(System.getenv("BarcodeSizeException"));
    }
	
	public String getBarcodeGTI(double X, double Y, int Width, int Height, int DPI, String data) {
		try {
			BufferedImage bufferedImage = getBarcodeImage(data);
			String imageHex = bmpToHex(bufferedImage);
			int imageWidth = bufferedImage.getWidth();
			int imageHeight = bufferedImage.getHeight();
			
			int fieldCenter = Width / 2;
			int barCodecenter = imageWidth / 30 / 2;
			int oversize = 0;
			
			// Fields go in the order g, Y, X, image width, image height, the dpi field, hex, 2D. Y
			// comes before X, and the pixel sizes are those of the generated image.
			return "g|" + Y + "|" + (X - oversize) + "|" + imageWidth + "|" + imageHeight + "|" + dpi + "|" + imageHex + "|2D";
			
		} catch (IOException e) {
			throw new RuntimeException("Unable to generate barcode bitmap", e);
		}
	}
   
	public String getDebugBarcodeData() {
        StringBuilder sb = new StringBuilder();

        // Walks every integer from the lowest to the highest key, so gaps appear as empty quoted
        // values. TreeMap.firstKey throws when no data has been set.
        for (int idx = dataLookup.firstKey(); idx <= dataLookup.lastKey(); idx++) {

            String val = dataLookup.get(idx);

            sb.append('"');
            sb.append(idx);
            sb.append('"');
            sb.append(", ");
            sb.append('"');
            sb.append((val == null) ? "" : val);
            sb.append('"');
            sb.append("\r\n");
        }

        return sb.toString();
    }
   
	public void setBarcodeData(Integer IDLocation, String barcodeData) {
		this.barcodeData.append((barcodeData + getFieldDelimiter()));
		dataLookup.put(IDLocation, barcodeData);
	}
	
	public void setDPI(int dpi) {
		this.dpi = dpi;
	}
	
	public int getDPI() {
		return dpi;
	}
	
	public void setCols(int cols) {
		// Setting both min and max to the same value fixes the column count.
		bean.setMaxCols(cols);
		bean.setMinCols(cols);
	}
	
	public int getCols() {
		return bean.getColumns();
	}
	
	public void setXDim(double xDim) {
		// Takes inches and stores millimetres, so 0.01 becomes 0.254. getXDim returns the stored
		// millimetre value.
		bean.setModuleWidth(UnitConv.in2mm(xDim));
	}
	
	public double getXDim() {
		return bean.getModuleWidth();
	}
	
	public void setRows(int rows) {
		bean.setMaxRows(rows);
	}
	
	public int getRows() {
		return bean.getMaxRows();
	}
	
	public int getMinRows() {
		return bean.getMinRows();
	}
	
    public void setFieldDelimiter(String delimiter) {
        this.fieldDelimiter = delimiter;
    }

    public String getFieldDelimiter() {
        return fieldDelimiter;
    }
    
    public void setBarcodeDelimiter(String Delimiter) {
    	
    }
    
    public void setNullTerminator(boolean value) {
    	
    }
    
    /**
     * Turns '#'-separated decimal codes into characters. "13#1" gives the characters with codes 13
     * and 1. Text without '#' is returned as is, "#0" gives an empty string, and a part that does
     * not parse, such as the empty part before a leading '#', is skipped.
     */
    public String convertStringToChar(String StrDelim) {
    	String CharStr = "";
    	String Result = "";
    	int CharVal;
    	
    	if (!StrDelim.contains("#")) {
    		Result = StrDelim;
    		return Result;
    	}
    	
    	if (StrDelim.equals("#0")) {
    		return "";
    	}

    	for (int Idx = 0; Idx < StrDelim.length(); Idx++) {
    		if (StrDelim.charAt(Idx)== '#') {
    			try {
    				CharVal = Integer.parseInt(CharStr);
    			} catch (Exception e) {
    				CharVal = -1;
    			}
    			if (CharVal != -1) {
    				Result = Result + ((char)(CharVal));
    			}
    			CharStr = "";
    		} else {
    			CharStr = CharStr + StrDelim.charAt(Idx);
    		}
    	}
    	

		// The last code has no '#' after it, so it is converted after the loop ends.
		try {
			CharVal = Integer.parseInt(CharStr);
		} catch (Exception e) {
			CharVal = -1;
		}
		if (CharVal != -1) {
			Result = Result + ((char)(CharVal));
		}
    	return Result;
    }
    
	public BufferedImage getBarcodeImage(String data) throws IOException {

		// we don't want a quiet zone around to maximize pdf417 coverage
		bean.setQuietZone(0);
		// Error Correction 8 = High
		bean.setErrorCorrectionLevel(8);

		String barData = data;
		BitmapCanvasProvider canvas = new BitmapCanvasProvider(dpi, // dpi
				BufferedImage.TYPE_BYTE_GRAY, // ImageType
				false, // anti-aliasing
				0); // orientation

		boolean success = false;
		// Reset on every call so hadOverflow reports only this generation.
		overflow = false;
		while (!success) {
			try {
				/**
				 * this section calculates the dimensions of the bar code so
				 * that we can set the row height of the bar code to "fill" the
				 * allocated space on the ODT form
				 */
				double baseRowHeight = 3 * bean.getModuleWidth();
				BarcodeDimension dimen = bean.calcDimensions(barData);
				// The target height is maxRows rows, each three module widths tall. With 9 rows
				// and 0.254 mm that is 6.858 mm, and the current row height is scaled by target
				// over measured height.
				double targetHeight = bean.getMaxRows() * baseRowHeight;
				
				bean.setRowHeight(bean.getRowHeight() * (targetHeight / dimen.getHeight()));

				// generate the bar code image
				bean.generateBarcode(canvas, barData);
				success = true;
			} catch (IllegalArgumentException e) {

				// The first recovery is to trim the data. With exceptions enabled, 100 characters
				// become 99; otherwise they become 90.
				if (e.getMessage().contains(TOO_MANY_CODE_WORDS)) {
					if (barcodeExceptions) {
						barData = barData.substring(0, barData.length() - 1);

					} else {
						barData = barData.substring(0, (int) (barData.length() * 0.90));
					}
					continue;
				}

				// Other failures first step error correction down from 8, one level per retry,
				// before the remaining cases are tried.
				if (bean.getErrorCorrectionLevel() > 0) {
					bean.setErrorCorrectionLevel(bean.getErrorCorrectionLevel() - 1);
					continue;
				} else {
					// Once correction reaches 0, the data is trimmed to 90 percent, then either an
					// exception is thrown or generation is retried.
					if (e.getMessage().contains(UNABLE_TO_FIT)) {
						barData = barData.substring(0, (int) (barData.length() * 0.90));
						if (barcodeExceptions) {
							throw new RuntimeException("ODT barcode setup incorrect.  Too many rows", e);
						} else {
							continue;
						}
					} else {
						if (allowOverflow) {
							overflow = true;
							// Adding a row lets the next attempt fit more codewords, and the flag
							// records that the layout grew.
							bean.setMaxRows(bean.getMaxRows() + 1);
						} else {
							throw new RuntimeException("ATE failure generating barcode.", e);
						}
					}
				}
			}
		}

		canvas.finish();
		return canvas.getBufferedImage();
	}

	public String bmpToHex(BufferedImage bufferedImage) {
		StringBuilder resultString = new StringBuilder();
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();

		int bytesPerRow;
		// Each row is padded to whole bytes, so a width of 10 needs 2 bytes.
		if (width % 8 == 0) {
			bytesPerRow = width / 8;
		} else {
			bytesPerRow = (width / 8) + 1;
		}

		// The header "width,height:" comes before the pixel bytes.
		resultString.append(Integer.toString(width));
		resultString.append(",");
		resultString.append(Integer.toString(height));
		resultString.append(":");

		int pixdata;
		int bitPos;
		int byteCount;
		int value = 0; // determines the hex value
		for (int y = 0; y < height; y++) // rows loop
		{
			bitPos = 7;
			byteCount = 0;
			for (int x = 0; x < width; x++) {
				pixdata = bufferedImage.getRGB(x, y);
				// getRGB returns -1 only for opaque white, so white pixels set bits and black
				// pixels leave them clear, most significant bit first.
				if (pixdata == -1) {
					value = value + (int) Math.pow(2, bitPos);
				}

				bitPos--;

				if (byteCount < bytesPerRow) {
					// Each eighth pixel ends a byte, which is written as two hex digits.
					if (x % 8 == 7) {
						String hex = Integer.toHexString(value);
						if (hex.length() == 1) {
							resultString.append("0");
						}
						resultString.append(hex);
						byteCount++;
						bitPos = 7;
						value = 0;
					}
				}
			}

			// For a width of 10, pixels 8 and 9 fill bits 7 and 6, and that partial byte is
			// written here at the end of the row.
			if (width % 8 != 0) {
				String hex = Integer.toHexString(value);
				if (hex.length() == 1) {
					resultString.append("0");
				}
				resultString.append(hex);
				bitPos = 7;
				value = 0;
			}
		}

		return resultString.toString().toUpperCase();
	}
	
	public void loadDataToBuffer(int handle, String ABuffer, int BufferSize) {
		
	}
	
	public void copyBarcodeToClipboard(int handle, Boolean IsBitmap) {
		
	}
	
	public void setJurisdiction(int handle, String AValue) {
		
	}
	
	public void setPDFModuleAspect(int handle, short aspectRatio) {
		
	}
	
	public void setPdfPrinterDPI(int handle, int Value) {
	
	}
	
	public void clearAllPdfItems(int handle) {
		
	}
	
	/**
	 * True when the last getBarcodeImage call had to add rows to fit the data.
	 */
	public boolean hadOverflow() {
		return overflow;
	}
	
	public void setAllowOverflow(boolean allowOverflow) {
		this.allowOverflow = allowOverflow;
	}
	
	public boolean getAllowOverflow() {
		return allowOverflow;
	}
	
	/**
	 * Matched as substrings of IllegalArgumentException messages to choose the recovery in
	 * getBarcodeImage.
	 */
	private static final String TOO_MANY_CODE_WORDS = "to many code words";
	private static final String UNABLE_TO_FIT = "Unable to fit message in columns";

	/**
	 * Arguments are the text, x, y and a form name. The record is written to hexData followed by
	 * the form name and .txt.
	 */
	public static void main(String[] args) {
        String Input_Text;
        double xPosition;
        double yPosition;
        String Form_Name;

        Input_Text = args[0];
        xPosition = Double.parseDouble(args[1]);
        yPosition = Double.parseDouble(args[2]);
        Form_Name = args[3];

        Barcode4jWrapper  barcode4jwrapper = new Barcode4jWrapper();
       
        barcode4jwrapper.setDPI(300);
        barcode4jwrapper.setCols(5);
        barcode4jwrapper.setRows(9);
        barcode4jwrapper.setXDim(.01);
        
        String Delim = barcode4jwrapper.convertStringToChar("13#1");
        barcode4jwrapper.setFieldDelimiter(Delim);
        
        Delim = barcode4jwrapper.convertStringToChar("");
        barcode4jwrapper.setBarcodeDelimiter(Delim);
        
        barcode4jwrapper.setNullTerminator(false);
       
        try {
			// getResource(".") is null when running from a jar, so the jar's parent directory is
			// used instead.
			URL classPathDir = ClassLoader.getSystemClassLoader().getResource(".");
			File jarDir = classPathDir != null ? new File(URI.create(classPathDir.toString()))
					: new File(URI.create(Barcode4jWrapper.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParentFile();
			
            File file = new File(jarDir.getAbsolutePath() + File.separator + "hexData" + Form_Name + ".txt");
            FileWriter myWriter = new FileWriter(file);
            myWriter.write(barcode4jwrapper.getBarcodeGTI(xPosition, yPosition, 462, 81, 300, Input_Text));
            myWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
