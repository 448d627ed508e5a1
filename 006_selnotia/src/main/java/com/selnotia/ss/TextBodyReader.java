package com.selnotia.ss;

import com.selnotia.chart.ChartReader;
import com.selnotia.drawing.DrawingShape;
import com.selnotia.drawing.LabelShape;
import com.selnotia.drawing.TextShape;
import com.selnotia.opc.DomUtil;
import com.selnotia.border.CellRef;
import com.selnotia.border.RecordStream;
import com.selnotia.text.RichText;
import com.selnotia.text.TextBody;
import com.selnotia.text.TextFont;
import com.selnotia.text.TextRun;
import com.selnotia.text.TextRuns;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TextBodyReader{

        SheetEngine context;
        Object target;
        private boolean paragraphPropsApplied;
        private boolean runPropsApplied;
        private boolean endParaApplied;
        DrawingShape shape;
        
        public TextBodyReader(SheetEngine context,Object target){
                this.context=context;
                this.target=target;
                paragraphPropsApplied=false;
                runPropsApplied=false;
                endParaApplied=false;
        }
        
        /**
         * Body properties are seeded from the shape and copied back afterwards. The shape field
         * stays set, so later bodies read by this reader use its font defaults.
         */
        public void readShapeText(DrawingShape shape, Element el) {
        	this.shape = shape;
			TextBody textBody = new TextBody();
			textBody.getProperties().copy(shape.getTextProperties(),null);;
        	readTextBody(textBody,el);
        	RecordStream props = textBody.getProperties();
        	shape.getTextProperties().copy(props,null);
        	shape.setText(textBody.getText());
		}

		/**
		 * The flags are reset afterwards so this reader can be reused for another body.
		 */
		public void readTextBody(TextBody textBody,Element el){
                readBodyProperties(textBody.getProperties(),el);
                readDefaultParagraph(textBody,el);
                readParagraphs(textBody,el);
                paragraphPropsApplied=false;
                runPropsApplied=false;
                endParaApplied=false;
        }
        
        static protected double ROTATION_UNIT = 60000.0;
        private void readBodyProperties(RecordStream props,Element el){
                Element bodyProps=DomUtil.getChild(el,"bodyPr");
                if(bodyProps==null) return;
                if(DomUtil.hasAttribute(bodyProps,"anchor")){
                        int anchor=parseAnchor(DomUtil.getAttribute(bodyProps,"anchor"));
                        props.setVerticalAlignment(anchor);
                }
                if(DomUtil.hasAttribute(bodyProps,"vert")){
                        // "horz" and unknown values map to 0, which leaves the orientation
                        // unchanged.
                        int vert=parseVertical(DomUtil.getAttribute(bodyProps,"vert"));
                        if(vert!=0) props.setOrientation(vert);
                }
                // rot overrides any vert orientation set above, because vertical and stacked are
                // cleared first. For example, rot="5400000" gives 90, stored as -90. The int cast
                // truncates, so 5430000 also gives 90.
                if(DomUtil.hasAttribute(bodyProps,"rot")){
                		props.clearVertical();
                		props.clearStacked();
        				props.clearRotation();
        				// rot is given in 1/60000 degrees and stored negated
        				props.setRotation(-(int)(DomUtil.getDoubleAttribute(bodyProps,"rot") / ROTATION_UNIT));
        				
        				props.setAutoRotate(false);
                }
                if(DomUtil.hasAttribute(bodyProps,"vertOverflow")){
                	props.vertOverflow = DomUtil.getAttribute(bodyProps,"vertOverflow");
                }
                if(DomUtil.hasAttribute(bodyProps,"horzOverflow")){
                	props.horzOverflow = DomUtil.getAttribute(bodyProps,"horzOverflow");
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
         * "t" and unknown values both give 0.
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
        
        private void readDefaultParagraph(TextBody textBody,Element el){
                Element defPara=DomUtil.findChild(el,"a:defPPr");
                if(defPara!=null)
                        readParagraphProps(textBody,defPara);
        }
        
        private void readParagraphProps(TextBody textBody,Element para){
                RecordStream props=textBody.getProperties();
                if(DomUtil.hasAttribute(para,"algn")){
                        props.setHorizontalAlignment(parseAlign(DomUtil.getAttribute(para,"algn")));
                }
                if(DomUtil.hasAttribute(para,"rtl")){
                        // rtl true gives reading order 2, and false gives 1.
                        props.setReadingOrder((DomUtil.getBooleanAttribute(para, "rtl") ? 2 : 1));
                }
                NodeList runProps=DomUtil.getChildren(para,"a:defRPr");
                // Text shapes default to bold at 360 (18 pt in the same twentieths unit), and
                // label shapes to 200 (10 pt). Each defRPr is registered and set on the shape, so
                // the last one wins.
                TextFont baseFont = new TextFont(context.getDefaultFont());
                if(shape!=null&&shape instanceof TextShape){
					baseFont.setBold(true);
					baseFont.setSize((short) 360);
					
					if(shape instanceof LabelShape){
						baseFont.setSize((short) 200);
					}
				}
                if(runProps!=null){
                        for(int i=0;i<runProps.getLength();i++){
                                TextFont font = new TextFont(context.getFontContext());
                                font.copyFrom(baseFont);
                                readRunProps(font,(Element)runProps.item(i));
                                font = context.registerFont(font);
                                if(shape!=null){
                                	shape.setFont(font);
                                }
                        }
                }
        }
        
        /**
         * "dist" returns 7 at its first match. "l" and unknown values give 0.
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
        
        /**
         * All paragraphs accumulate into one RichText. The first starts a fresh text and run list,
         * and each later paragraph appends a newline to the current text and keeps its runs, so
         * the last setRichText/setRuns holds everything.
         */
        private void readParagraphs(TextBody textBody,Element el){
                String line = null;
                NodeList paras=DomUtil.getChildren(el,"a:p");
                if(paras!=null){
                        for(int i=0;i<paras.getLength();i++){
                                Element para=(Element)paras.item(i);

                                if(para==null) break;
                                
                    			line=textBody.getText();
                                RichText text = new RichText();
    							TextRuns run = new TextRuns();

    							if(line!=null&&line.length()!=0){
                					text = (RichText)textBody.getCurrentText();
                					run = text.run;
                					
                    				text.append("\n");
                    			}
    							
    							Element br=DomUtil.findChild(el,"a:br");
    							if(br!=null){
    								textBody.getCurrentText().append("\n");
                                }
    							
                                Element paraProps=DomUtil.findChild(para,"a:pPr");
                                // Only the first a:pPr in the body is applied. The flag is cleared
                                // only when readTextBody finishes.
                                if(paraProps!=null&&(!paragraphPropsApplied)){
                                        readParagraphProps(textBody,paraProps);
                                        paragraphPropsApplied=true;
                                }
                                NodeList runs=DomUtil.getChildren(para,"a:r");
                                int runsLen=runs.getLength();
    							TextRun[] ppRuns=new TextRun[runsLen];
    							for(int j=0;j<runsLen;j++) {
    								ppRuns[j]=new TextRun();;
                                        readRun(text,(Element)runs.item(j),run);
    							}
    							
                                NodeList temp=DomUtil.getChildren(para,"a:defRPr");
                                TextFont baseFont = new TextFont(context.getDefaultFont());
                                if(shape!=null&&shape instanceof TextShape){
    								baseFont.setBold(true);
    								baseFont.setSize((short) 360);
    								
    								if(shape instanceof LabelShape){
    									baseFont.setSize((short) 200);
    								}
    							}
                                if(temp!=null){
                                        for(int j=0;j<temp.getLength();j++){
                                                TextFont font = new TextFont(context.getFontContext());
                                                font.copyFrom(baseFont);
                                                readRunProps(font,(Element)temp.item(j));
                                                context.registerFont(font);
                                        }
                                }
    							
    							text.run = run;
    							
    							textBody.setRichText(text);
    							textBody.setRuns(run);
                        }
                }
        }

        /**
         * Only attributes that are present override the copied base font. Typefaces are applied
         * latin, then ea, then cs, so a later one replaces an earlier name.
         */
        private void readRunProps(TextFont font,Element el){
                
                if(DomUtil.hasAttribute(el,"b")) font.bold = DomUtil.getBooleanAttribute(el, "b");

                if(DomUtil.hasAttribute(el,"i")) font.italic = DomUtil.getBooleanAttribute(el, "i");

                if(DomUtil.hasAttribute(el,"strike"))
                        font.strikeout = !DomUtil.getAttribute(el, "strike").equalsIgnoreCase("noStrike");
                
                // sz is in hundredths of a point and is stored in twentieths: sz="1100" gives 11.0
                // * 20 = 220.
                if(DomUtil.hasAttribute(el,"sz"))
                        font.setSize((short)((DomUtil.getIntAttribute(el,"sz") / 100.0) * 20));
                
                if(DomUtil.hasAttribute(el,"u"))
                        font.underline = !DomUtil.getAttribute(el, "u").equalsIgnoreCase("none");
                
                Element fill=DomUtil.findChild(el,"a:solidFill");
                if(fill!=null) readFillColor(font,fill);
                
                Element latin=DomUtil.findChild(el,"a:latin");
                if(latin!=null) readFont(font,latin);
                
                Element ea=DomUtil.findChild(el,"a:ea");
                if(ea!=null) readFont(font,ea);
                
                Element cs=DomUtil.findChild(el,"a:cs");
                if(cs!=null) readFont(font,cs);
                
        }
        
        /**
         * The target's type chooses which reader resolves the color. Any other target leaves the
         * color at 0.
         */
        private void readFillColor(TextFont font,Element el){
        	int color = 0x00000000;
        	if (target instanceof DrawingReader) {
        		color = ((DrawingReader)target).readColor(el);
        	} else if (target instanceof ChartReader) {
        		color = ((ChartReader)target).readColor(el);
        	} else if (target instanceof ShapeReader) {
        		color = ((ShapeReader)target).readColor(el);
        	}
        	font.setColor(new CellRef(color,context.getPalette().getRgb(color)));
        }
        
        private void readFont(TextFont font,Element el){
                if(DomUtil.hasAttribute(el,"typeface"))
                        font.setName(DomUtil.getAttribute(el,"typeface"));
                if(DomUtil.hasAttribute(el,"charset"))
                        font.setCharset(DomUtil.getIntAttribute(el,"charset"));
        }
        
        /**
         * The run font starts from the document default font, not the paragraph defaults.
         * firstRunChar is taken before the text is appended, so the font begins at the run's first
         * character. For example, after "Hi\n" (length 3), the next run's font starts at 3.
         */
        private void readRun(RichText text,Element el,TextRuns run){
                int firstRunChar=text.length();
                Element temp=DomUtil.findChild(el,"a:t");
                if(temp!=null) text.append(DomUtil.getText(temp));
                
                Element fontProps=DomUtil.findChild(el,"a:rPr");
                
                TextFont base=context.getDefaultFont();
                TextFont fill=new TextFont(context.getFontContext());
                
    			fill.copyFrom(base);     
    			
                if(fontProps!=null) readRunProps(fill,fontProps);
                
                fill = context.registerFont(fill);
                // The first font is added plainly, and later fonts are anchored at their start
                // offset.
                if(run.getCount()!=0){
                	run.addFontAt(fill,firstRunChar); 
                }else{
                	run.addFont(fill);
                }
        }
}
