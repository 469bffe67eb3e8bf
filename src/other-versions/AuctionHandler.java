/**
 * Decodes auction server responses and encodes auction requests for the client screen. dispatch
 * wraps the payload in a ByteStream and, by opcode, reads fields into the GameMain.screen row
 * tables (prices, names, bidTable), into player gold, funds and status, and into the static paging
 * and bidStats fields. buildRequest writes request fields taken from the screen's current
 * selection and typed values. A row's prices entry is what requests send to refer to that row, so
 * a list response must have filled prices before such a request is built. countPages,
 * getDurationLabel and computeEstimate are pure helpers over the constants and bidStats.
 */
public final class AuctionHandler {

	/**
	 * Written after the screen state in one list request.
	 */
	public static byte sortMode = 2;

	/**
	 * One more than the number of 7-row pages covering the remaining count of the last list
	 * response: 8 gives 2 + 1 = 3.
	 */
	public static int pageCount = 0;

	public static int totalPages = 0;

	/**
	 * Three coefficients from the stats response, read by computeEstimate.
	 */
	public static short[] bidStats = new short[3];

	/**
	 * Indexed by durationMenus[0]'s selection: getDurationLabel compares against each factor times
	 * 60, a listing request sends the chosen factor, and computeEstimate uses it as multiplier.
	 */
	public static final byte[] speedFactors = new byte[] { 2, 5, 12, 16, 24 };

	/**
	 * Parallel to speedFactors: label i belongs to factor i.
	 */
	public static String[] durationLabels = { "Rất ngắn", " 短 ", " 中 ", " 长 ",
			"Rất dài" };

	/**
	 * Fields must be read in exactly the order the server wrote them, since ByteStream is consumed
	 * sequentially.
	 */
	public static void dispatch(int opcode, byte[] data) {
		ByteStream stream = new ByteStream(data);
		switch (opcode) {

		case 234881408:

			int totalItems = 0;
			int remainingBids = 0;
			GameMain.auctionFunds = stream.readInt();
			totalItems = stream.readInt();
			remainingBids = stream.readInt();

			// The arrays are created once at 7 rows and reused; every list response overwrites all
			// 7 rows, so it must carry exactly 7 entries.
			if (GameMain.screen.names == null) {
				GameMain.screen.names = new String[7];
			}

			if (GameMain.screen.bidTable == null) {
				GameMain.screen.bidTable = new int[7][6];
			}
			if (GameMain.screen.prices == null) {
				GameMain.screen.prices = new long[7];
			}

			String name = null;
			for (int i = 0; i < 7; i++) {
				GameMain.screen.prices[i] = stream.readLong();
				name = stream.readUTF2();
				// Names longer than 4 characters keep their first 4 plus "...", so a 6-character
				// name becomes 7 characters.
				if (name.length() > 4) {
					name = new StringBuffer().append(name.substring(0, 4))
							.append("...").toString();
				}
				GameMain.screen.names[i] = name;
				// Read order fills columns 0, 5, 1 (bytes), then 2, 3 (ints) and 4 (short); column
				// 2 is the shown price, 3 feeds valueLabels[1], 4 feeds getDurationLabel.
				GameMain.screen.bidTable[i][0] = stream.readByte();
				GameMain.screen.bidTable[i][5] = stream.readByte();
				GameMain.screen.bidTable[i][1] = stream.readByte();
				GameMain.screen.bidTable[i][2] = stream.readInt();
				GameMain.screen.bidTable[i][3] = stream.readInt();
				GameMain.screen.bidTable[i][4] = stream.readShort();
			}

			if (GameMain.screen.state == 17) {
				GameMain.screen.setState((byte) -2);
			} else {
				GameMain.screen.setState((byte) 1);
			}
			pageCount = countPages(remainingBids) + 1;
			totalPages = countPages(totalItems);
			GameMain.screen.refresh();
			break;
		case 234881664:
			int bidCount = 0;

			byte updateType = 0;
			updateType = stream.readByte();
			// Gold is refreshed before the outcome is examined, so the gold label updates for
			// every outcome.
			Player2.getInstance().gold = stream.readInt(); // update gold
			GameMain.screen.valueLabels[3].setText(new StringBuffer()
					.append(Player2.getInstance().gold).append("").toString());

			String bidResponse = null;
			if (updateType == 1) {
				bidResponse = "Trả giá được chấp nhận!";
				// On acceptance the selected row's price becomes the amount typed in
				// valueLabels[4], the same value the bid request sent.
				int rowId = GameMain.screen.selector.getSelectedIndex();
				GameMain.screen.bidTable[rowId][2] = GameMain.screen.valueLabels[4]
						.getIntValue();
				GameMain.screen.valueLabels[0].setValue(new StringBuffer()
						.append(GameMain.screen.bidTable[rowId][2]).append("")
						.toString());
				// Prices above 99999 are drawn in 0xff6c00; otherwise the label's normal colour is
				// restored.
				if (GameMain.screen.bidTable[rowId][2] > 99999) {
					GameMain.screen.valueLabels[0].textColor = 0xff6c00;
				} else {
					GameMain.screen.valueLabels[0].resetColor();
				}
			} else if (updateType == 2) {
				bidResponse = "Một mức giá đã được chấp nhận!";
			} else if (updateType == 3) {
				bidResponse = "Mục này đã bị bán!";
			} else if (updateType == 4) {
				bidResponse = "Trả giá là không đủ cao!";
			} else if (updateType == 5) {
				bidResponse = "Hàng này được bán đấu giá của bạn!";
			} else if (updateType == 6) {
				bidResponse = "Bạn đang có người trả giá cao nhất!";
			}
			GameMain.screen.currentPanel.showMessage("message", bidResponse,
					(byte) 1, 140);

			break;

		case 234881920:
			GameMain.auctionStatus = stream.readByte();
			GameMain.auctionFunds = stream.readInt();
			// A status other than 1 in view mode 0 tears the auction screen down and returns to
			// screen 0; other view modes only switch state to -1.
			if (GameMain.auctionStatus != 1 && GameMain.auctionViewMode == 0) {
				GameMain.screen.currentPanel.attachTo(null);
				GameMain.showScreen((byte) 0);
				GameMain.menuHolder.setMenu((OptionMenu) null);
				GameMain.screen.priceLabel = null;
				GameMain.screen.refresh();
			} else if (GameMain.auctionViewMode != 0) {
				GameMain.screen.setState((byte) -1);
			}
			break;

		case 234882176:
			updateType = stream.readByte();

			bidResponse = "";
			int price = 0;
			if (updateType == 1) {
				bidResponse = "Đấu giá là một thành công!";
				// On success gold drops by GameMain.bidStep and the listed quantity leaves the
				// inventory row: a count of 5 listing 5 removes the slot, listing 2 leaves 3.
				Player2.getInstance().gold -= GameMain.bidStep;
				GameMain.screen.priceLabel.setValue(new StringBuffer().append("")
						.append(Player2.getInstance().gold).toString());
				if (GameMain.inventory.counts[GameMain.selectedRow] == GameMain.screen.itemSlots[0].amount) {
					GameMain.inventory.removeSlot((int) GameMain.selectedRow);
				} else
					GameMain.inventory.counts[GameMain.selectedRow] -= GameMain.screen.itemSlots[0].amount;

			} else if (updateType == 0) {
				bidResponse = "Margin ít hơn!";
			} else if (updateType == 2) {
				bidResponse = "Bài đấu giá có thể không được!";
			}
			// The top child is detached before the result message is attached to the root.
			GameMain.screen.currentPanel.getRoot().getTopChild().attachTo(null);
			GameMain.screen.currentPanel.getRoot().showMessage("result",
					bidResponse, (byte) 1, 140);

			break;
		case 234882432:
			updateType = stream.readByte();
			price = stream.readInt();
			int time = stream.readShort();

			// Outcome 0 returns before the selected row is touched.
			if (updateType == 0) {
				bidResponse = "Đấu giá ghi rằng không còn tồn tại!";
				GameMain.screen.currentPanel.showMessage("message", bidResponse,
						(byte) 1, 160);
				return;
			}
			// Only price and time columns change; column 3 is redisplayed unchanged.
			int rowId = GameMain.screen.selector.getSelectedIndex();
			GameMain.screen.bidTable[rowId][2] = price;
			GameMain.screen.bidTable[rowId][4] = time;
			GameMain.screen.valueLabels[0].setValue(new StringBuffer()
					.append(GameMain.screen.bidTable[rowId][2]).append("").toString());

			GameMain.screen.valueLabels[1].setValue(new StringBuffer()
					.append(GameMain.screen.bidTable[rowId][3]).append("").toString());
			if (GameMain.screen.bidTable[rowId][2] > 99999) {
				GameMain.screen.valueLabels[0].textColor = 0xff6c00;
			} else {
				GameMain.screen.valueLabels[0].resetColor();
			}
			GameMain.screen.valueLabels[2].setText(getDurationLabel(GameMain.screen.bidTable[rowId][4]));

			GameMain.screen.currentPanel.attachTo(null);
			break;

		case 234883200:
			bidStats[0] = stream.readShort();
			bidStats[1] = stream.readShort();
			bidStats[2] = stream.readShort();

			GameMain.screen.currentPanel.attachTo(null);
			break;
		default:
			System.out.println("logic err in PCAuction-compress");
			break;
		}
	}

	/**
	 * Opcodes that write nothing yield an empty array.
	 */
	public static byte[] buildRequest(int opcode) {
		ByteStream stream = new ByteStream();
		switch (opcode) {

		case 234882304:
			stream.writeByte(GameMain.screen.state);
			stream.writeByte(sortMode);
			break;
		case 234881536:
			stream.writeByte(GameMain.screen.state);
			break;
		case 234882048:
			break;

		case 234881792:
			// Sends the selected row's key plus the amount typed in valueLabels[4].
			stream.writeLong(GameMain.screen.prices[GameMain.screen.selector.getSelectedIndex()]);
			stream.writeInt(GameMain.screen.valueLabels[4].getIntValue());
			break;
		case 234882560:
			int selected = GameMain.screen.selector.getSelectedIndex();
			stream.writeLong(GameMain.screen.prices[selected]);
			break;
		case 234882816:
			stream.writeLong(GameMain.screen.prices[GameMain.screen.selector.getSelectedIndex()]);
			break;
		case 234883072:

			break;
		case 234881280:
			stream.writeByte(GameMain.selectedRow);
			stream.writeByte(GameMain.screen.itemSlots[0].amount); // so luong
			stream.writeInt(GameMain.screen.valueLabels[0].getIntValue());
			stream.writeInt(GameMain.screen.valueLabels[1].getIntValue());
			// The menu index is narrowed to a byte and indexes speedFactors, so it must lie in
			// 0..4.
			byte type = (byte) GameMain.screen.durationMenus[0].isFlagSet();
			stream.writeByte(speedFactors[type]);

			break;
		default:
			System.out.println("logic err in PCAuction-parse");
			break;
		}
		return stream.toByteArray();
	}

	/**
	 * Ceiling division by 7: 0 gives 0, 7 gives 1, 8 gives 2.
	 */
	private static int countPages(int items) {
		int pages = 0;
		if (items % 7 == 0) {
			pages = items / 7;
		} else {
			pages = items / 7 + 1;
		}
		return pages;
	}

	/**
	 * Returns the label of the first factor whose factor * 60 exceeds the argument: 100 < 120
	 * gives index 0; 300 is not below 300, so 720 gives index 2. Values of 1440 or more fall back
	 * to the last label.
	 */
	public static String getDurationLabel(int minutes) {
		String timeDescription = null;
		for (int i = 0; i < speedFactors.length; i++) {
			if (minutes < speedFactors[i] * 60) {
				timeDescription = durationLabels[i];
				break;
			}
		}
		if (timeDescription == null) {
			timeDescription = durationLabels[durationLabels.length - 1];
		}
		return timeDescription;
	}

	/**
	 * Evaluates bidStats[0]*m*m + bidStats[1]*m + bidStats[2] with m the selected factor: m = 5
	 * and stats 1, 2, 3 give 25 + 10 + 3 = 38.
	 */
	public static int computeEstimate() {
		byte multiplier = speedFactors[GameMain.screen.durationMenus[0]
				.isFlagSet()];
		int result = 0;
		result += 0 + bidStats[0] * multiplier * multiplier;
		result += bidStats[1] * multiplier;
		result += bidStats[2];
		return result;
	}

}
