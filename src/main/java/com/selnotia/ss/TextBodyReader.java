/*
 * Reads a DrawingML text body element into a WrapLayout: body properties first, then default
 * paragraph properties, then each paragraph's runs, building one RichString with a FormatRuns list
 * of fonts keyed by character position. readShapeText wraps this for a DrawingShape, seeding the
 * layout's style from the shape and copying the style and text back afterwards. Fonts start from
 * the workbook default font, are adjusted by run attributes and child elements, and pass through
 * the workbook's copyFont before use. Per-body state lives in fields, so an instance reads one
 * body at a time and readTextBody resets that state at its end.
 */
package com.selnotia.ss;

import com.selnotia.spreadsheet.OoxmlPartBase;
import com.selnotia.drawing.DrawingShape;
import com.selnotia.drawing.LabelShape;
import com.selnotia.drawing.TextShape;
import com.selnotia.opc.XmlHelper;
import com.selnotia.style.color.ColorReader;
import com.selnotia.style.TextStyleData;
import com.selnotia.style.RichString;
import com.selnotia.style.WrapLayout;
import com.selnotia.style.FontFormat;
import com.selnotia.style.FormatRun;
import com.selnotia.style.FormatRuns;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TextBodyReader{

        Workbook context;
        Object target;
        /**
         * Set once the first paragraph with a:pPr has been applied, so later paragraphs'
         * properties are ignored until readTextBody resets it.
         */
        private boolean paragraphPropsApplied;
        private boolean runPropsApplied;
        private boolean endParaApplied;
        /**
         * Set only by readShapeText; readTextBody called alone keeps the previous value, which
         * decides the bold base font and whether paragraph default fonts reach a shape.
         */
        DrawingShape shape;
        
        public TextBodyReader(Workbook context,Object target){
                this.context=context;
                this.target=target;
                paragraphPropsApplied=false;
                runPropsApplied=false;
                endParaApplied=false;
        }
        
        public void readShapeText(DrawingShape shape, Element el) {
        	this.shape = shape;
			WrapLayout textBody = new WrapLayout();
			// The layout starts from the shape's current properties, so attributes absent from the
			// XML keep the shape's values.
			textBody.getTextStyle().copy(shape.getTextProperties(),null);;
        	readTextBody(textBody,el);
        	TextStyleData props = textBody.getTextStyle();
        	shape.getTextProperties().copy(props,null);
        	shape.setText(textBody.getText());
		}

		public void readTextBody(WrapLayout textBody,Element el){
                readBodyProperties(textBody.getTextStyle(),el);
                readDefaultParagraph(textBody,el);
                readParagraphs(textBody,el);
                // Resetting here lets the next body apply its own first paragraph properties.
                paragraphPropsApplied=false;
                runPropsApplied=false;
                endParaApplied=false;
        }
        
        static protected double ROTATION_UNIT = 60000.0;
        private void readBodyProperties(TextStyleData props,Element el){
                Element bodyProps=XmlHelper.getChild(el,"bodyPr");
                if(bodyProps==null) return;
                if(XmlHelper.hasAttribute(bodyProps,"anchor")){
                        int anchor=parseAnchor(XmlHelper.getAttribute(bodyProps,"anchor"));
                        props.setVerticalAlignment(anchor);
                }
                if(XmlHelper.hasAttribute(bodyProps,"vert")){
                        int vert=parseVertical(XmlHelper.getAttribute(bodyProps,"vert"));
                        // horz and unknown values map to 0, which leaves the orientation
                        // unchanged.
                        if(vert!=0) props.setOrientation(vert);
                }
                // Any rot attribute clears vertical and stacked text; e.g. rot="5400000" gives
                // 5400000 / 60000 = 90 degrees, stored as -90.
                if(XmlHelper.hasAttribute(bodyProps,"rot")){
                		props.setVertical(0);
                		props.setStacked(false);
        				props.setRotation(0);
        				// rot is given in 1/60000 degrees and stored negated
        				props.setRotation(-(int)(XmlHelper.getDoubleAttribute(bodyProps,"rot") / ROTATION_UNIT));
        				
        				props.setDefaultOrientation(false);
                }
                // Overflow settings are kept as raw strings in the body property map, not parsed.
                if(XmlHelper.hasAttribute(bodyProps,"vertOverflow")){
                	props.getBodyPropMap().put("vertOverflow", XmlHelper.getAttribute(bodyProps,"vertOverflow"));
                }
                if(XmlHelper.hasAttribute(bodyProps,"horzOverflow")){
                	props.getBodyPropMap().put("horzOverflow", XmlHelper.getAttribute(bodyProps,"horzOverflow"));
                }
        }
                
        private int parseVertical(String s){
                if(s!=null){
                        if(s.equalsIgnoreCase("horz")) return 0;
                        if(s.equalsIgnoreCase("wordArtVert")) return 1;
                        if(s.equalsIgnoreCase("wordArtVertRtl")) return 1;
                        if(s.equalsIgnoreCase("vert270")) return 2;
                        if(s.equalsIgnoreCase("eaVert")) return 3;
                        if(s.equalsIgnoreCase("mongolianVert")) return 3;
                        if(s.equalsIgnoreCase("vert")) return 3;
                }
                return 0;
        }
        
        /**
         * Missing or unrecognised anchors fall back to 0, the same value as t.
         */
        private int parseAnchor(String s){
                if(s!=null){
                        if(s.equalsIgnoreCase("b")) return 2;
                        if(s.equalsIgnoreCase("ctr")) return 1;
                        if(s.equalsIgnoreCase("just")) return 3;
                        if(s.equalsIgnoreCase("dist")) return 4;
                        if(s.equalsIgnoreCase("t")) return 0;
                }
                return 0;
        }
        
        private void readDefaultParagraph(WrapLayout textBody,Element el){
                Element defPara=XmlHelper.findChild(el,"a:defPPr");
                if(defPara!=null)
                        readParagraphProps(textBody,defPara);
        }
        
        private void readParagraphProps(WrapLayout textBody,Element para){
                TextStyleData props=textBody.getTextStyle();
                if(XmlHelper.hasAttribute(para,"algn")){
                        props.setHorizontalAlignment(parseAlign(XmlHelper.getAttribute(para,"algn")));
                }
                if(XmlHelper.hasAttribute(para,"rtl")){
                        // rtl true gives reading order 2, false gives 1.
                        props.setReadingOrder((XmlHelper.getBooleanAttribute(para, "rtl") ? 2 : 1));
                }
                // Each a:defRPr child builds a font from the base font; when several exist, the
                // shape ends up with the last one.
                NodeList runProps=XmlHelper.getChildren(para,"a:defRPr");
                FontFormat baseFont = new FontFormat(context.getDefaultFont());
                // Text shapes start bold at height 360, which in the twentieths-of-a-point unit
                // readRunProps writes is 18 points; label shapes drop to 200, or 10 points. The
                // label check sits inside the text-shape branch, so it applies only to shapes that
                // are both.
                if(shape!=null&&shape instanceof TextShape){
					baseFont.setBold(true);
					baseFont.height = 360;
					
					if(shape instanceof LabelShape){
						baseFont.height = 200;
					}
				}
                if(runProps!=null){
                        for(int i=0;i<runProps.getLength();i++){
                                FontFormat font = new FontFormat(context.getContext());
                                font.copyFrom(baseFont);
                                readRunProps(font,(Element)runProps.item(i));
                                font = context.copyFont(font);
                                if(shape!=null){
                                	shape.setFont(font);
                                }
                        }
                }
        }
        
        /**
         * Missing or unrecognised values give 0, the same as l; dist and thaiDist give 7.
         */
        private int parseAlign(String s){
                if(s!=null){
                        if(s.equalsIgnoreCase("ctr")) return 2;

                        if(s.equalsIgnoreCase("just")) return 5;
                        if(s.equalsIgnoreCase("justLow")) return 5;

                        if(s.equalsIgnoreCase("dist")) return 7;
                        if(s.equalsIgnoreCase("thaiDist")) return 7;
                        if(s.equalsIgnoreCase("dist")) return 4;

                        if(s.equalsIgnoreCase("l")) return 0;
                        if(s.equalsIgnoreCase("r")) return 3; }
                
                return 0;
        }
        
        private void readParagraphs(WrapLayout textBody,Element el){
                String line = null;
                NodeList paras=XmlHelper.getChildren(el,"a:p");
                if(paras!=null){
                        for(int i=0;i<paras.getLength();i++){
                                Element para=(Element)paras.item(i);

                                // A null item ends the loop, so any later paragraphs are skipped.
                                if(para==null) break;
                                
                    			line=textBody.getText();
                                RichString text = new RichString();
    							FormatRuns run = new FormatRuns();

    							// After the first paragraph, the existing content and its runs are
    							// reused and a newline separates paragraphs; the content must then
    							// be a RichString or the cast throws.
    							if(line!=null&&line.length()!=0){
                					text = (RichString)textBody.getContent();
                					run = text.runs;
                					
                    				text.append("\n");
                    			}
    							
    							Element br=XmlHelper.findChild(para,"a:br");
    							// A line break appends a newline to the layout's buffer rather
    							// than to text.
    							if(br!=null){
    								textBody.getBuffer().append("\n");
                                }
    							
                                Element paraProps=XmlHelper.findChild(para,"a:pPr");
                                if(paraProps!=null&&(!paragraphPropsApplied)){
                                        readParagraphProps(textBody,paraProps);
                                        paragraphPropsApplied=true;
                                }
                                NodeList runs=XmlHelper.getChildren(para,"a:r");
                                int runsLen=runs.getLength();
    							FormatRun[] ppRuns=new FormatRun[runsLen];
    							for(int j=0;j<runsLen;j++) {
    								ppRuns[j]=new FormatRun();;
                                        // Runs are appended to text in order, each adding its font
                                        // to run at the character where its text starts.
                                        readRun(text,(Element)runs.item(j),run);
    							}
    							
                                NodeList temp=XmlHelper.getChildren(para,"a:defRPr");
                                FontFormat baseFont = new FontFormat(context.getDefaultFont());
                                if(shape!=null&&shape instanceof TextShape){
    								baseFont.setBold(true);
    								baseFont.height = 360;
    								
    								if(shape instanceof LabelShape){
    									baseFont.height = 200;
    								}
    							}
                                if(temp!=null){
                                        for(int j=0;j<temp.getLength();j++){
                                                FontFormat font = new FontFormat(context.getContext());
                                                font.copyFrom(baseFont);
                                                readRunProps(font,(Element)temp.item(j));
                                                context.copyFont(font);
                                        }
                                }
    							
    							// The shared runs list is attached to the text and both are stored
    							// back, so the next paragraph continues from the grown content.
    							text.runs = run;
    							
    							textBody.setText(text);
    							textBody.setRuns(run);
                        }
                }
        }

        private void readRunProps(FontFormat font,Element el){
                
                // Attributes absent from the element leave the inherited values untouched.
                if(XmlHelper.hasAttribute(el,"b")) font.bold = XmlHelper.getBooleanAttribute(el, "b");

                if(XmlHelper.hasAttribute(el,"i")) font.italic = XmlHelper.getBooleanAttribute(el, "i");

                if(XmlHelper.hasAttribute(el,"strike"))
                        font.strikeout = !XmlHelper.getAttribute(el, "strike").equalsIgnoreCase("noStrike");
                
                // sz is in hundredths of a point and height in twentieths: sz="1100" gives 11.0 *
                // 20 = 220.
                if(XmlHelper.hasAttribute(el,"sz"))
                        font.height = (short)((XmlHelper.getIntAttribute(el,"sz") / 100.0) * 20);
                
                if(XmlHelper.hasAttribute(el,"u"))
                        font.underline = !XmlHelper.getAttribute(el, "u").equalsIgnoreCase("none");
                
                Element fill=XmlHelper.findChild(el,"a:solidFill");
                if(fill!=null) readFillColor(font,fill);
                
                Element latin=XmlHelper.findChild(el,"a:latin");
                if(latin!=null) readFont(font,latin);
                
                Element ea=XmlHelper.findChild(el,"a:ea");
                // East Asian and complex-script fonts are used only when no latin font is given;
                // with both present, cs is read last and wins.
                if(ea!=null&&latin==null) readFont(font,ea);
                
                Element cs=XmlHelper.findChild(el,"a:cs");
                if(cs!=null&&latin==null) readFont(font,cs);
                
        }
        
        /**
         * Scheme colours are read with the theme of the target, when the target is a part.
         */
        private void readFillColor(FontFormat font,Element el){
        	OoxmlPartBase part = target instanceof OoxmlPartBase ? (OoxmlPartBase) target : null;
        	font.setColor(new ColorReader().read(el, part, context));
        }
        
        private void readFont(FontFormat font,Element el){
                if(XmlHelper.hasAttribute(el,"typeface"))
                        font.setFontName(XmlHelper.getAttribute(el,"typeface"));
                if(XmlHelper.hasAttribute(el,"charset"))
                        font.charset = XmlHelper.getIntAttribute(el,"charset");
        }
        
        private void readRun(RichString text,Element el,FormatRuns run){
                // Captured before appending, so the font covers the run's text from its first
                // character.
                int firstRunChar=text.length();
                Element temp=XmlHelper.findChild(el,"a:t");
                if(temp!=null) text.append(XmlHelper.getText(temp));
                
                Element fontProps=XmlHelper.findChild(el,"a:rPr");
                
                FontFormat base=context.getDefaultFont();
                FontFormat fill=new FontFormat(context.getContext());
                
    			// Run fonts always start from the workbook default font, not from the paragraph's
    			// default run properties.
    			fill.copyFrom(base);     
    			
                if(fontProps!=null) readRunProps(fill,fontProps);
                
                fill = context.copyFont(fill);
                // The first run is added plainly; later runs are placed at their start offset,
                // e.g. after "Hello" a second run starts at 5.
                if(run.getCount()!=0){
                	run.addAt(fill,firstRunChar); 
                }else{
                	run.add(fill);
                }
        }
}
