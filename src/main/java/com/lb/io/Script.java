/*
 * Parses a comma-separated lighting script into ScriptLine records whose fields are JavaFX
 * properties. Each non-blank line gives a group, an optional colour for LED lines, brightness, a
 * channel bitmask, a frequency, start and stop times, and an optional trailing comment after "//".
 * Any structural or number error aborts the whole import with a FormatException.
 */
package com.lb.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Script {

	public static class ScriptLine {

		private ObjectProperty<Group> group;
		private ObjectProperty<Color> color;
		private IntegerProperty brightness;
		private ObjectProperty<BitSet> channels;
		private IntegerProperty frequency;
		private LongProperty timeStart;
		private LongProperty timeStop;
		private StringProperty comment;
		
		/**
		 * Defaults: electroluminescent-wire group, black, brightness 100, no channels, all numbers
		 * zero, empty comment.
		 */
		public ScriptLine() {
			group = new SimpleObjectProperty<>(Group.ELWIRE);
			color = new SimpleObjectProperty<>(Color.BLACK);
			brightness = new SimpleIntegerProperty(100);
			channels = new SimpleObjectProperty<>(new BitSet(32));
			frequency = new SimpleIntegerProperty(0);
			timeStart = new SimpleLongProperty(0);
			timeStop = new SimpleLongProperty(0);
			comment = new SimpleStringProperty("");
		}
		
		/**
		 * Copies each value into new properties, so bindings or listeners on the source line do
		 * not carry over.
		 */
		public ScriptLine(ScriptLine line) {
			group = new SimpleObjectProperty<>(null);
			group.set(line.group.get());
			color = new SimpleObjectProperty<>(null);
			color.set(line.color.get());
			brightness = new SimpleIntegerProperty();
			brightness.set(line.brightness.get());
			channels = new SimpleObjectProperty<>(null);
			channels.set(line.channels.get());
			frequency = new SimpleIntegerProperty();
			frequency.set(line.frequency.get());
			timeStart = new SimpleLongProperty();
			timeStart.set(line.timeStart.get());
			timeStop = new SimpleLongProperty();
			timeStop.set(line.timeStop.get());
			comment = new SimpleStringProperty(null);
			comment.set(line.comment.get());
		}
		
		public ObjectProperty<Group> groupProperty() {
			return group;
		}
		
		public ObjectProperty<Color> colorProperty() {
			return color;
		}
		
		public IntegerProperty brightnessProperty() {
			return brightness;
		}
		
		public ObjectProperty<BitSet> channelsProperty() {
			return channels;
		}
		
		public IntegerProperty frequencyProperty() {
			return frequency;
		}
		
		public LongProperty timeStartProperty() {
			return timeStart;
		}
		
		public LongProperty timeStopProperty() {
			return timeStop;
		}
		
		public StringProperty commentProperty() {
			return comment;
		}
		
		public enum Group {

			ELWIRE,
			LED;
			
			/**
			 * Case-insensitive: "W" and "w" both give ELWIRE; anything else gives null, which
			 * importCSV treats as a format error.
			 */
			public static Group parseString(String s) {
				s = s.toLowerCase();
				if(s.equals("w"))
					return ELWIRE;
				if(s.equals("l"))
					return LED;
				return null;
			}
			
			@Override
			public String toString() {
				// Every constant other than ELWIRE prints as "l", so parseString(toString())
				// round-trips.
				if(this == ELWIRE)
					return "w";
				return "l";
			}
			
		}
		public enum Color {
			
			RED(1,0,0),
			GREEN(0,1,0),
			BLUE(0,0,1),
			
			YELLOW(1,1,0),
			MAGENTA(1,0,1),
			CYAN(0,1,1),
			
			BLACK(0,0,0),
			WHITE(1,1,1);
			
			/**
			 * Three bits: red 0b100, green 0b010, blue 0b001; YELLOW(1,1,0) gives 0b110 = 6.
			 */
			private int rgb;
			
			private Color(int r, int g, int b) {
				rgb = 0;
				if(r != 0)
					rgb |= 0b100;
				if(g != 0)
					rgb |= 0b010;
				if(b != 0)
					rgb |= 0b001;
			}
			
			/**
			 * Matching is exact and case-sensitive; an unknown letter returns null.
			 */
			public static Color parseString(String s) {
				switch(s) {
					case "z": return BLACK;
					case "w": return WHITE;
					
					case "r": return RED;
					case "g": return GREEN;
					case "b": return BLUE;
					
					case "s": return CYAN;
					case "y": return YELLOW;
					case "p": return MAGENTA;
					
				}
				return null;
			}
			
			@Override
			public String toString() {
				// Reverses the bit encoding, so 6 maps back to "y" and every constant round-trips
				// through parseString.
				switch(rgb) {
					case 0: return "z";
					case 7: return "w";
					
					case 4: return "r";
					case 2: return "g";
					case 1: return "b";
					
					case 3: return "s";
					case 6: return "y";
					case 5: return "p";
				}
				return "";
			}
			
			public int getR() {
				// Each channel is either fully on (255) or off (0).
				return ((rgb & 0b100) > 0)? 255 : 0;
			}
			
			public int getG() {
				return ((rgb & 0b010) > 0)? 255 : 0;
			}
			
			public int getB() {
				return ((rgb & 0b001) > 0)? 255 : 0;
			}
			
		}
	}
	
	public static class FormatException extends IOException {
		
		public FormatException() {
			super();
		}
		
		public FormatException(Throwable t) {
			super(t);
		}
		
	}
	
	public static List<ScriptLine> importCSV(File file) throws IOException {
		List<ScriptLine> lines = new ArrayList<ScriptLine>();
		
		try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String s;
			while((s = reader.readLine()) != null) {
				// Blank or whitespace-only lines are skipped rather than rejected.
				if(s.replaceAll("(\n\r)", "").trim().isEmpty())
					continue;
				
				// Everything after the first "//" is the comment, and splitting uses only the text
				// before it, so commas inside the comment do not create fields.
				int tail = s.indexOf("//");
				if(tail == -1)
					tail = s.length();
				
				String[] fields = s.substring(0, tail).split(",");
				// "l,r,100,5,0,0,10//hi" gives tail 16 and comment "hi"; a bare trailing "//"
				// leaves the comment empty.
				String comment = ((tail+2) < s.length())? s.substring(tail+2) : ""; 
				
				// Six fields is the minimum for any group; the exact count is checked once the
				// group is known.
				if(fields.length < 6)
					throw new FormatException();
				
				try {
					int idx = 0;
					ScriptLine line = new ScriptLine();
					
					ScriptLine.Group group = ScriptLine.Group.parseString(fields[idx++].trim());
					if(group == null) {
						System.out.println("CSV error: " + s);
						throw new FormatException();
					}
					line.groupProperty().set(group);
					
					// LED lines carry a colour as the second field and need exactly seven fields;
					// wire lines have no colour field, need exactly six, and are stored as black.
					if(group == ScriptLine.Group.LED) {
						if(fields.length != 7)
							throw new FormatException();
						ScriptLine.Color color = ScriptLine.Color.parseString(fields[idx++].trim());
						if(color == null)
							throw new FormatException();
						line.colorProperty().set(color);
					}
					else {
						if(fields.length != 6)
							throw new FormatException();
						line.colorProperty().set(ScriptLine.Color.BLACK);
					}
					
					line.brightnessProperty().set(Integer.parseInt(fields[idx++].trim()));
					
					BitSet channels = new BitSet(16);
					int i = 0;
					// Each set bit i of the mask turns on channel i: 5 (0b101) sets channels 0 and
					// 2. The unsigned shift makes a negative mask end after 32 steps, so this loop
					// always finishes.
					for(int ch = Integer.parseInt(fields[idx++].trim()); ch != 0; ch = ch>>>1, i++)
						if((ch & 0b1) != 0)
							channels.set(i);
					line.channelsProperty().set(channels);
					
					line.frequencyProperty().set(Integer.parseInt(fields[idx++].trim()));
					
					line.timeStartProperty().set(Long.parseLong(fields[idx++].trim()));
					
					// idx is not advanced here because this is the last field.
					line.timeStopProperty().set(Long.parseLong(fields[idx].trim()));
					
					line.commentProperty().set(comment.trim());
					
					lines.add(line);
				} catch(NumberFormatException e) {
					throw new FormatException(e);
				}
			}
		}
		
		return lines;
	}
	
}
