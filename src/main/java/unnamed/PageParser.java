/*
 * Turns a flat vector of tag holders and text strings into a laid-out PageData in one pass of
 * parseDocument. Tag kinds switch mode fields (open link, emphasis, title, form, select or radio
 * group, pending option, onevent block), and each text string is routed by those fields into
 * widgets through addText, addRun and addItem. addRun moves the shared cursorX and cursorY to the
 * end of each widget, addItem records the focusable items, and addMarker records vertical bands.
 * resolveUrl makes every href absolute against the host and directory taken from base.
 * parseDocument never resets page, the cursor, bandA or bestMatchScore, so a second call would add
 * to the same PageData.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PageParser {
	/**
	 * Set when a kind-42 tag opens; cleared when it closes or when the first kind-43 tag inside it
	 * is read.
	 */
	private boolean inOnEvent = false;
	private boolean inTitle = false;
	/**
	 * Starts true, so the first qualifying link row gets marker 13, the next 14, then 13 again.
	 */
	private boolean bandA = true;
	private boolean inEmphasis = false;
	/**
	 * The one PageData this parser fills and returns; every widget and item goes into it.
	 */
	private PageData page = new PageData();
	/**
	 * Resolved href of the open link; while non-null, text becomes link items and images get
	 * leftIcon.
	 */
	private String linkUrl = null;
	/**
	 * Non-null between the open and close of a kind-44 tag; while set, non-blank text becomes
	 * formLabel instead of being drawn.
	 */
	private QueryBuilder form = null;
	/**
	 * Request for an open kind-25 form that has an action; inputs register in its params, and file
	 * inputs in its fileFields.
	 */
	private RequestParams submitRequest = null;
	/**
	 * Current select or radio group; the text that follows a pending option or radio value is
	 * added to its options.
	 */
	private RadioItem selectGroup = null;
	/**
	 * Value of an option tag, held until the next text string gives its label; that text consumes
	 * it.
	 */
	private String pendingOptionValue = null;
	private String pendingRadioValue = null;
	private String formLabel = null;
	private String formTarget = null;
	private boolean historyPage = false;
	/**
	 * Layout position where the next widget starts; only addRun and newLine change it.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * A link must score above this to be chosen, so ties keep the earlier link and a score of -1
	 * is never chosen.
	 */
	private int bestMatchScore = -1;

	/**
	 * Fills page from items and always returns it, even after an exception, with whatever was
	 * built; items is emptied in every case.
	 */
	final PageData parseDocument(Vector items, String url, String base, String extra) {
		// On the history page addText gives link rows no alternating band markers.
		if(url.startsWith("ss://rms/history")) {
			this.historyPage = true;
		}
		
		try {
			this.page.url = url;

			if(base != null) {
				this.page.hostUrl = StringUtil.hostUrl(base);
				int queryStart;
				String noQuery;
				// 63 is '?': the query is cut off first, so a '/' inside the query cannot shift
				// the directory.
				if((queryStart = base.indexOf(63)) != -1) {
					noQuery = base.substring(0, queryStart);
				} else {
					noQuery = base;
				}

				this.page.directoryUrl = StringUtil.directoryUrl(noQuery);
			}

			Object first = null;
			Object second = null;
			Enumeration enumeration = items.elements();

			while(enumeration.hasMoreElements()) {
				Object obj;
				if((obj = enumeration.nextElement()) instanceof KeyValueHolder) {
					KeyValueHolder tag;
					// Mode 1 is handled as an opening tag and mode 2 as a closing one.
					switch((tag = (KeyValueHolder)obj).kind) {
					case -5:
					case 1:
					case 3:
					case 4:
					case 6:
					case 8:
					case 9:
					case 32:
					case 33:
					case 34:
					case 40:
						// newLine does nothing when cursorX is already 0, so several breaks in a
						// row add no blank rows.
						this.newLine();
						break;
					case 2:
						String content;
						// Expects "N;...=text". For "5;url=next", refreshTicks becomes 10 and
						// refreshUrl becomes "next". If N does not parse, neither field changes.
						if((content = tag.get("content")) != null && content.length() > 3) {
							int semi = content.indexOf(';');
							int eq = content.indexOf("=");
							if(semi > 0 && eq > 0) {
								try {
									this.page.refreshTicks = Integer.parseInt(content.substring(0, semi)) << 1;
									this.page.refreshUrl = content.substring(eq + 1, content.length());
								} catch (Exception ignored) {
								}
							}
						}
						break;
					case 10:
					case 11:
					case 14:
					case 15:
					case 19:
					case 21:
					case 38:
						// One flag, not a depth count: closing any of these kinds ends emphasis,
						// even if another is still open.
						if(tag.mode == 1) {
							this.inEmphasis = true;
						} else {
							this.inEmphasis = false;
						}
						break;
					case 16:
						if(tag.mode == 1) {
							String href;
							// A javascript: href leaves linkUrl as it was, so when no link is open
							// its text is drawn as plain text.
							if((href = tag.get("href")) != null && !href.startsWith("javascript:")) {
								this.linkUrl = resolveUrl(href, this.page.hostUrl, this.page.directoryUrl);
							}
						} else {
							this.linkUrl = null;
						}
						break;
					case 20:
						// No image item is made when imageMode is 2 or for a closing tag. The icon
						// depends on whether the image sits inside a link.
						if(BrowserScreen.imageMode != 2 && tag.mode != 2) {
							String src = resolveUrl(tag.get("src"), this.page.hostUrl, this.page.directoryUrl);
							Image icon;
							if(this.linkUrl == null) {
								icon = BrowserScreen.homeIcon;
							} else {
								icon = BrowserScreen.leftIcon;
							}

							// Recorded before count is incremented, so it equals the ImageItem's
							// widget number.
							this.page.imageIndexes.addElement(new Integer(this.page.count));
							PageItem pageItem;
							(pageItem = new PageItem()).kind = 1;
							pageItem.itemIndex = this.page.count;
							pageItem.url = this.linkUrl;
							ImageItem imageItem = new ImageItem(this.cursorX, this.cursorY, icon, this.page.count++, src);
							pageItem.target = imageItem;
							this.addItem(pageItem);
							this.addRun(imageItem);
						}
						break;
					case 25:
						if(tag.mode != 2) {
							String action = tag.get("action");
							String method = tag.get("method");
							if(action != null) {
								// A form without an action does not replace submitRequest, so its
								// inputs are not registered in a request.
								this.submitRequest = new RequestParams();
								this.submitRequest.url = resolveUrl(action, this.page.hostUrl, this.page.directoryUrl);
								if(method != null && method.toUpperCase().equals("POST")) {
									this.submitRequest.method = "POST";
								}
							}
						} else {
							// Closing the form also ends any open select or radio group.
							this.submitRequest = null;
							this.selectGroup = null;
						}
						break;
					case 26:
					case 30:
						if(tag.mode != 2) {
							String name = tag.get("name");
							String value;
							if((value = tag.get("value")) == null) {
								value = "";
							}

							if(name == null) {
								name = "";
							}

							String type = tag.get("type");
							if(tag.kind == 30) {
								type = "text";
							}

							// A missing type or one under three characters, such as "", counts as
							// text.
							if(type == null || type.length() < 3) {
								type = "text";
							}

							String lowerType;
							if((lowerType = type.toLowerCase()).equals("hidden")) {
								if(this.submitRequest != null) {
									this.submitRequest.params.put(name, value);
								}
							} else if(lowerType.equals("radio")) {
								if(this.submitRequest != null) {
									// The first radio in a form creates the group under its own
									// name; later radios join that group until the form or a
									// select closes. Radios outside a form are ignored.
									if(this.selectGroup == null) {
										PageItem pageItem;
										(pageItem = new PageItem()).itemIndex = this.page.count;
										pageItem.kind = 5;
										this.selectGroup = new RadioItem(this.cursorX, this.cursorY, null, name, null, this.page.count++);
										this.addMarker(this.selectGroup.startY, this.selectGroup.startY, (byte)5);
										pageItem.target = this.selectGroup;
										this.addItem(pageItem);
										this.submitRequest.params.put(name, this.selectGroup);
										this.addRun(this.selectGroup);
									}

									// The radio's value waits for the next text string, which
									// becomes its option label.
									this.pendingRadioValue = value;
								}
							} else if(lowerType.equals("checkbox")) {
								if(this.submitRequest != null) {
									String checked = tag.get("checked");
									PageItem pageItem;
									(pageItem = new PageItem()).itemIndex = this.page.count;
									pageItem.kind = 3;
									CheckBoxItem checkItem = new CheckBoxItem(this.cursorX, this.cursorY, name, value, checked, this.page.count++);
									pageItem.target = checkItem;
									this.addItem(pageItem);
									this.submitRequest.params.put(name, checkItem);
									this.addRun(checkItem);
								}
							} else if(lowerType.equals("text") || lowerType.equals("password") || lowerType.equals("file")) {
								PageItem pageItem;
								(pageItem = new PageItem()).itemIndex = this.page.count;
								pageItem.kind = 21;
								boolean isPassword = false;
								if(lowerType.equals("password")) {
									isPassword = true;
								}

								String stored;
								// An empty field is prefilled from FormStore by host, field name
								// and password flag.
								if(value.length() == 0 && (stored = FormStore.getInstance().get(this.page.hostUrl, name, isPassword)) != null) {
									value = stored;
								}

								TextItem textItem;
								if(lowerType.equals("file")) {
									textItem = new FileItem(this.cursorX, this.cursorY, name, this.page.count++);
								} else {
									(textItem = new TextItem(this.cursorX, this.cursorY, name, value, this.page.count++, isPassword)).setLabel(value);
								}

								this.addMarker(textItem.startY, textItem.startY, (byte)21);
								pageItem.target = textItem;
								this.addItem(pageItem);
								// Outside a form the field goes into page.variables. A file field
								// sets multipart and is kept in fileFields rather than params.
								if(this.submitRequest == null) {
									this.page.variables.put(name, textItem);
								} else if(lowerType.equals("file")) {
									this.submitRequest.multipart = true;
									this.submitRequest.fileFields.put(name, textItem);
								} else {
									this.submitRequest.params.put(name, textItem);
								}

								this.addRun(textItem);
							} else if((lowerType.equals("image") || lowerType.equals("submit") || lowerType.equals("button")) && this.submitRequest != null) {
								// The request keeps the original value and name; the default below
								// changes only the drawn label.
								HttpRequest submit = new HttpRequest(this.submitRequest, value, name);
								if(value == null || value.length() == 0) {
									value = "\u041f\u0440\u0435\u0434\u0441\u0442\u0430\u0432\u043b\u044f\u0442\u044c";
								}

								PageItem pageItem;
								(pageItem = new PageItem()).itemIndex = this.page.count;
								pageItem.kind = 8;
								pageItem.target = submit;
								this.addItem(pageItem);
								// Drawn as link text of kind 2, which addText also records as a
								// kind-2 marker.
								this.addText(value, (byte)2, true);
							}
						}
						break;
					case 27:
						if(tag.mode != 2) {
							String multiple = tag.get("multiple");
							String name;
							if((name = tag.get("name")) != null) {
								PageItem pageItem;
								(pageItem = new PageItem()).itemIndex = this.page.count;
								pageItem.kind = 5;
								this.selectGroup = new RadioItem(this.cursorX, this.cursorY, multiple, name, null, this.page.count++);
								this.addMarker(this.selectGroup.startY, this.selectGroup.startY, (byte)5);
								pageItem.target = this.selectGroup;
								this.addItem(pageItem);
								// As with text inputs, a select outside a form is kept in
								// page.variables.
								if(this.submitRequest == null) {
									this.page.variables.put(name, this.selectGroup);
								} else {
									this.submitRequest.params.put(name, this.selectGroup);
								}

								this.addRun(this.selectGroup);
							}
						} else if(this.selectGroup != null) {
							this.selectGroup = null;
						}
						break;
					case 35:
						if(tag.mode == 1) {
							this.inTitle = true;
						} else {
							this.inTitle = false;
							// Closing the title ends its line so the following content starts on a
							// new row.
							this.newLine();
						}
						break;
					case 37:
						// With onpick, the option's value is the resolved URL and the group is
						// marked onPick. An option outside a select only clears the pending value.
						if(tag.mode != 2 && this.selectGroup != null) {
							String value = tag.get("value");
							String onpick;
							if((onpick = tag.get("onpick")) != null) {
								this.selectGroup.onPick = true;
								this.pendingOptionValue = resolveUrl(onpick, this.page.hostUrl, this.page.directoryUrl);
							} else {
								this.pendingOptionValue = value;
							}
						} else {
							this.pendingOptionValue = null;
						}
						break;
					case 39:
						if(tag.mode == 1) {
							String ontimer;
							if((ontimer = tag.get("ontimer")) != null && ontimer.length() > 1) {
								this.page.refreshUrl = ontimer;
							}

							// A missing title attribute gives null, which addText ignores, so
							// nothing is drawn.
							this.page.title = tag.get("title");
							this.addText(this.page.title, (byte)16, false);
						}
						break;
					case 41: {
						String value;
						if((value = tag.get("value")) != null && value.length() > 0) {
							try {
								// Divides by 5: value "100" gives refreshTicks 20. A value that
								// does not parse leaves it unchanged.
								this.page.refreshTicks = Integer.parseInt(value) / 5;
							} catch (Exception ignored) {
							}
						}
						break;
					}
					case 42:
						if(tag.mode != 2) {
							// Opening this tag resets refreshTicks. Only the first following kind-43
							// tag inside it sets refreshUrl, from href or else action, if longer than
							// one character.
							this.page.refreshTicks = 0;
							this.inOnEvent = true;
						} else {
							this.inOnEvent = false;
						}
						break;
					case 43:
						if(tag.mode != 2) {
							String href = tag.get("href");
							if(this.inOnEvent) {
								this.inOnEvent = false;
								if(href != null && href.length() > 1) {
									this.page.refreshUrl = href;
								} else {
									String action;
									if((action = tag.get("action")) != null && action.length() > 1) {
										this.page.refreshUrl = action;
									}
								}
							} else if(this.form != null) {
								String method;
								if((method = tag.get("method")) != null) {
									this.form.method = method.toUpperCase();
								}

								this.formTarget = href;
							}
						}
						break;
					case 44:
						if(tag.mode != 2) {
							this.form = new QueryBuilder();
						} else {
							// The form item is added only when both a label and a target were
							// seen; in any case all three form fields are reset.
							if(this.form != null && this.formLabel != null && this.formTarget != null) {
								PageItem pageItem;
								(pageItem = new PageItem()).itemIndex = this.page.count;
								pageItem.kind = 10;
								pageItem.url = resolveUrl(this.formTarget, this.page.hostUrl, this.page.directoryUrl);
								pageItem.target = this.form;
								this.addItem(pageItem);
								// itemCount was already incremented by addItem, so itemCount - 1 is the
								// position of the form item just added. This is only set once.
								if(this.page.refreshUrl != null && this.page.refreshItem == -1) {
									this.page.refreshItem = this.page.itemCount - 1;
								}

								this.addText(this.formLabel, (byte)2, true);
								String method = tag.get("method");
								// A POST method on the closing tag overrides the method set by the
								// kind-43 tag.
								if(method != null && method.toUpperCase().equals("POST")) {
									this.form.method = "POST";
								}
							}

							this.formLabel = null;
							this.form = null;
							this.formTarget = null;
						}
						break;
					case 45:
						if(tag.mode != 2 && this.form != null) {
							String name = tag.get("name");
							String value = tag.get("value");
							if(name != null && value != null) {
								// A pair is stored only when both name and value are present; a
								// repeated name overwrites the earlier value.
								this.form.params.put(name, value);
							}
						}
						break;
					case 46:
						if(tag.mode != 2) {
							PageItem pageItem;
							(pageItem = new PageItem()).itemIndex = this.page.count;
							pageItem.kind = 16;
							// resolveUrl returns "prev" unchanged, so this item keeps that value
							// as its URL.
							pageItem.url = "prev";
							this.addItem(pageItem);
							this.addText("\u041e\u0442\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u0435", (byte)1, true);
						}
					}
				} else if(this.linkUrl != null && ((String)obj).trim().length() > 0) {
					// blank text makes no widget, so it makes no link item either
					PageItem pageItem;
					(pageItem = new PageItem()).itemIndex = this.page.count;
					pageItem.kind = 16;
					pageItem.url = this.linkUrl;
					this.addItem(pageItem);
					String text = (String)obj;
					String target = pageItem.url;
					int index = pageItem.itemIndex;
					String itemUrl = target;
					String textValue = text;
					// Remember the link that most looks like a "next page/chapter" link
					if(BrowserScreen.readAhead && textValue.length() < 8 && textValue.charAt(0) == '\u4e0b') {
						int score = -1;
						// The tests run in order and the first match sets the score; indexOf > 0
						// skips position 0, which holds the required first character.
						if(textValue.indexOf("\u0427\u0436\u0430\u043d") > 0) {
							score = 7;
						} else if(textValue.indexOf(39029) > 0) {
							score = 6;
						} else if(textValue.indexOf(31687) > 0) {
							score = 4;
						} else if(textValue.indexOf(33410) > 0) {
							score = 3;
						} else if(textValue.indexOf(31456) > 0) {
							score = 2;
						} else if(textValue.indexOf(21367) > 0) {
							score = 1;
						}

						if(score > this.bestMatchScore) {
							this.page.nextPageWidget = index;
							this.page.nextPageUrl = itemUrl;
							this.bestMatchScore = score;
						}
					}

					this.addText(text, (byte)1, true);
				} else if(this.form != null) {
					if(((String)obj).trim().length() > 0) {
						this.formLabel = (String)obj;
					}
				} else if(this.pendingOptionValue != null && this.selectGroup != null) {
					String optionText = ((String)obj).trim();
					if(this.selectGroup.options.isEmpty()) {
						this.selectGroup.setLabel(optionText);
						this.selectGroup.setValue(this.pendingOptionValue);
					}

					this.selectGroup.options.put(this.pendingOptionValue, optionText);
					this.pendingOptionValue = null;
				} else if(this.pendingRadioValue != null && this.selectGroup != null) {
					String optionText = ((String)obj).trim();
					if(this.selectGroup.options.isEmpty()) {
						this.selectGroup.setLabel(optionText);
						this.selectGroup.setValue(this.pendingRadioValue);
					}

					this.selectGroup.options.put(this.pendingRadioValue, optionText);
					this.pendingRadioValue = null;
				} else if(this.inTitle) {
					this.page.title = (String)obj;
					if(this.page.title == null) {
						this.page.title = "\u0412\u0435\u0431-\u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430";
					}

					this.addText(this.page.title, (byte)16, false);
				} else if(this.inEmphasis) {
					String text = (String)obj;
					this.addText(text, (byte)26, false);
				} else {
					String text = (String)obj;
					this.addText(text, (byte)0, false);
				}
			}

			// The final cursorY, where the last row starts, is the page height.
			this.page.length = this.cursorY;
		} catch (Exception e) {
			// Any exception ends the pass, shows this message with 1000 as its first argument and
			// leaves the page partly built.
			BrowserScreen.showMessage(1000, "\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u043e\u0448\u0438\u0431\u043a\u0438 \u0440\u0430\u0437\u0431\u043e\u0440\u0430");
		} finally {
			// Clears the per-form and per-link state so nothing carries over into the next call.
			items.removeAllElements();
			this.linkUrl = null;
			this.form = null;
			this.submitRequest = null;
			this.selectGroup = null;
			this.pendingOptionValue = null;
			this.pendingRadioValue = null;
			this.formLabel = null;
			this.formTarget = null;
		}

		return this.page;
	}

	/**
	 * Moves to the start of the next row only when the current row has content: cursor (35, 40)
	 * with rowHeight 20 becomes (0, 60).
	 */
	private void newLine() {
		if(this.cursorX != 0) {
			this.cursorX = 0;
			this.cursorY += BrowserScreen.rowHeight;
		}
	}

	/**
	 * Trims text and ignores null or blank input; each run takes the next widget number from
	 * count, and the marker depends on kind and first character.
	 */
	private void addText(String text, byte kind, boolean link) {
		if(text != null && text.length() > 0) {
			String trimmed;
			if((trimmed = text.trim()).length() == 0) {
				return;
			}

			TextRun item = new TextRun(this.cursorX, this.cursorY, trimmed, link, this.page.count++, kind);
			char firstChar = trimmed.charAt(0);
			// A link run starting at sideMargin gets marker 12 when it begins with char 12304, 15
			// when it begins with '[' or '*', and otherwise 13 and 14 in turn.
			if(item.startX == BrowserScreen.sideMargin && kind == 1) {
				if(firstChar == 12304) {
					this.addMarker(item.startY, item.endY, (byte)12);
				} else if(firstChar != '[' && firstChar != '*') {
					if(this.bandA && !this.historyPage) {
						this.addMarker(item.startY, item.endY, (byte)13);
						this.bandA = !this.bandA;
					} else if(!this.historyPage) {
						this.addMarker(item.startY, item.endY, (byte)14);
						this.bandA = !this.bandA;
					}
				} else {
					this.addMarker(item.startY, item.endY, (byte)15);
				}
			} else if(item.startX == BrowserScreen.sideMargin && kind == 0) {
				if(item.endY - item.startY < BrowserScreen.rowHeight) {
					if(firstChar == 12304) {
						this.addMarker(item.startY, item.endY, (byte)12);
					} else if(firstChar < 128 && trimmed.length() < 10 && trimmed.length() > 2 && trimmed.charAt(1) != '.' && trimmed.charAt(2) != '.') {
						this.addMarker(item.startY, item.endY, (byte)15);
					}
				}
			} else {
				// Other kinds use their own number as the marker kind; addMarker drops kinds 0, 1
				// and 26, so a link run away from the margin gets no marker.
				this.addMarker(item.startY, item.endY, kind);
			}

			this.addRun(item);
		}

	}

	/**
	 * Kinds 0, 1 and 26 never produce a range. Its height spans start to end: start 10, end 40 and
	 * rowHeight 20 give 50. Callers passing startY for both get rowHeight.
	 */
	private void addMarker(int start, int end, byte kind) {
		if(kind != 0 && kind != 1 && kind != 26) {
			Range range;
			(range = new Range()).kind = kind;
			range.start = start;
			range.height = end - start + BrowserScreen.rowHeight;
			this.page.markers.addElement(range);
		}
	}

	/**
	 * The widget's endX and endY fields become the next cursor x and y, so every run must be laid
	 * out before this call.
	 */
	private void addRun(WidgetBase run) {
		this.page.widgets.addElement(run);
		this.cursorX = run.endX;
		this.cursorY = run.endY;
	}

	/**
	 * The first item added fixes focusIndex and focusWidget. itemCount always equals the number of items
	 * in items.
	 */
	private void addItem(PageItem item) {
		this.page.items.addElement(item);
		if(this.page.focusIndex < 0) {
			this.page.focusIndex = this.page.itemCount;
			this.page.focusWidget = item.itemIndex;
		}

		++this.page.itemCount;
	}

	/**
	 * Returns "#" for null or empty input. Absolute, special-scheme and '#' URLs come back
	 * trimmed; all other URLs are joined to host or dir.
	 */
	public static String resolveUrl(String url, String host, String dir) {
		if(url != null && url.length() > 0) {
			String trimmed;
			if((trimmed = url.trim()).startsWith("http://")) {
				return trimmed;
			} else if(trimmed.startsWith("https://")) {
				return trimmed;
			} else if(trimmed.equals("prev")) {
				return trimmed;
			} else if(trimmed.startsWith("ss:") || trimmed.startsWith("ff:")) {
				return trimmed;
			} else if(trimmed.charAt(0) == 35) {
				return trimmed;
			} else if(trimmed.startsWith("sms:")) {
				return trimmed;
			} else if(trimmed.startsWith("tel:")) {
				return trimmed;
			} else if(trimmed.startsWith("wtai:")) {
				if(trimmed.startsWith("wtai://wp//mc;")) {
					return new StringBuffer().append("tel:").append(trimmed.substring(14)).toString();
				} else {
					return trimmed.startsWith("wtai://wp/mc;") ? new StringBuffer().append("tel:").append(trimmed.substring(13)).toString() : trimmed;
				}
			} else {
				int hash;
				if((hash = trimmed.indexOf(35)) != -1) {
					trimmed = trimmed.substring(0, hash);
				}

				String replaced;
				String path;
				// Relative paths lose any '#' part and have "&amp;" unescaped and the query
				// encoded before joining. A leading '/' or '\' drops that character and appends
				// the rest to host.
				if(!(path = StringUtil.encodeQueryValue(replaced = StringUtil.replaceAll(trimmed, "&amp;", "&"))).startsWith("/") && !path.startsWith("\\")) {
					if(path.startsWith("./")) {
						String rest = path.substring(2);
						// "./x" gives dir followed by "x".
						return new StringBuffer().append(dir).append(rest).toString();
					} else if(path.startsWith("..")) {
						int length = dir.length();
						String dirCopy = dir;
						// dir must be non-null here. The last character of dir is dropped, and
						// length is then reused as the search start for each '/'.
						String dirPath = dir.substring(0, length - 1);

						// Strip one directory level for each leading "../" (or a last ".."); the
						// slash that ends "scheme://" marks the site root.
						while(path.startsWith("..")) {
							path = path.length() > 3 ? path.substring(3) : "";
							if((length = dirPath.lastIndexOf(47, length - 1)) != dirPath.indexOf("//") + 1) {
								dirPath = dirPath.substring(0, length + 1);
							} else if(!dirPath.endsWith("/")) {
								dirPath = new StringBuffer().append(dirPath).append("/").toString();
							}
						}

						return new StringBuffer().append(dirPath).append(path).toString();
					} else {
						return new StringBuffer().append(dir).append(path).toString();
					}
				} else {
					// "/x/y" gives host followed by "x/y", so the result has a '/' there only if
					// host ends with one.
					String tail = path.substring(1);
					return new StringBuffer().append(host).append(tail).toString();
				}
			}
		} else {
			return "#";
		}
	}
}
