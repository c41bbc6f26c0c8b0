/*
 * Turns the text of an ARM state listing into a table named "ARM State". Each access point becomes
 * a row, and neighbor entries become sub-rows under it. The constructors store either a string or
 * a Reader and then run the inherited process(). readContent reads from whichever source is set,
 * and parse walks contentLines as a small state machine. Three AP line layouts are recognised, and
 * each is filled into a Row by its own helper. All AP rows land on one Page whose header columns
 * are fixed by the first AP line seen, while neighbor blocks get a sub-page of their own.
 */
package com.valrorio.aos.cli.parser;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

public class ShowApArmStateParser extends AbstractParser
{
	/**
	 * Header columns, rebuilt on each parse and used both as page headers and as the parent passed
	 * to every data cell of the same kind.
	 */
	private Column nameHeaderColumn;
	private Column ipAddressHeaderColumn;
	private Column channelHeaderColumn;
	private Column eirpHeaderColumn;
	private Column maxEirpHeaderColumn;
	private Column edgeHeaderColumn;
	private Column clientDensityHeaderColumn;
	private Column macAddressHeaderColumn;
	private Column validNeighborsHeaderColumn;
	private Column relevantNeighborsHeaderColumn;
	private Column rxProbeReportsHeaderColumn;
	private Column movesHeaderColumn;
	private Column stickyHeaderColumn;
	private Column bandsteerHeaderColumn;
	private Column loadbalHeaderColumn;
	
	private String showApArmStateOutput;
	private Reader showApArmStateReader;
	
	/**
	 * Set once any combined-layout or colon-layout AP line is seen, and never cleared; it makes
	 * parse drop the last sub-row of every row at the end.
	 */
	private boolean removeExtraLine;
	
	public ShowApArmStateParser(String showApArmStateOutput)
	{
		// Assigned before process runs because readContent falls back to the Reader only when this
		// string is null.
		this.showApArmStateOutput = showApArmStateOutput;

		super.process();
	}

	public ShowApArmStateParser(Reader showApArmStateReader)
	{
		this.showApArmStateReader = showApArmStateReader;
		super.process();
	}
	
	/**
	 * Left empty, so calling process() on a built parser does nothing; only the constructors'
	 * super.process() calls run the inherited logic.
	 */
	@Override
	public void process()
	{
	}
	
	@Override
	protected void readContent()
	{
		// A non-null string wins, so the Reader is used only when the string constructor was not
		// used.
		if (showApArmStateOutput != null) {
			readContent(showApArmStateOutput);
		} else {
			LineNumberReader lnReader;
			try {
				lnReader = new LineNumberReader(showApArmStateReader);
				readContent(lnReader);
			} catch (IOException e) {
				// The checked IOException is wrapped so this override can keep a signature without
				// throws.
				throw new RuntimeException(e);
			}
			
		}
	}
	
	@Override
	protected void parse()
	{
		this.getTable().setName("ARM State");
		
		// Header columns get no parent; data cells created in the helpers point back at these
		// objects.
		nameHeaderColumn = new Column(null);
		nameHeaderColumn.setContent("Name");
		ipAddressHeaderColumn = new Column(null);
		ipAddressHeaderColumn.setContent("IP Address");
		channelHeaderColumn = new Column(null);
		channelHeaderColumn.setContent("Channel");
		eirpHeaderColumn = new Column(null);
		eirpHeaderColumn.setContent("EIRP");
		maxEirpHeaderColumn = new Column(null);
		maxEirpHeaderColumn.setContent("MaxEIRP");
		edgeHeaderColumn = new Column(null);
		edgeHeaderColumn.setContent("Edge");
		clientDensityHeaderColumn = new Column(null);
		clientDensityHeaderColumn.setContent("Client Density");
		validNeighborsHeaderColumn = new Column(null);
		validNeighborsHeaderColumn.setContent("Valid Neighbors");
		relevantNeighborsHeaderColumn = new Column(null);
		relevantNeighborsHeaderColumn.setContent("Relevant Neighbors");
		macAddressHeaderColumn = new Column(null);
		macAddressHeaderColumn.setContent("MAC Address");
		rxProbeReportsHeaderColumn = new Column(null);
		rxProbeReportsHeaderColumn.setContent("Rx Probe Reports");
		movesHeaderColumn = new Column(null);
		movesHeaderColumn.setContent("Moves(T/S)");
		stickyHeaderColumn = new Column(null);
		stickyHeaderColumn.setContent("Sticky(T/S)");
		bandsteerHeaderColumn = new Column(null);
		bandsteerHeaderColumn.setContent("Bandsteer(T/S)");
		loadbalHeaderColumn = new Column(null);
		loadbalHeaderColumn.setContent("Loadbal(T/S)");
		
		
		// markerLine holds the index of the last "Neighbor Data" line, or -1 when no neighbor
		// block is open; blank lines and "No Neighbor Data Found" also clear currentRow and
		// subPage.
		int markerLine = -1;

		Page subPage = null;
		Page currentPage = null;	
		Row currentRow = null;
		
		for (int currentLineNo = 0 ; currentLineNo < contentLines.size() ; currentLineNo++)
		{
			String currentLine = contentLines.get(currentLineNo);
			
			// Combined layout: the AP fields and the neighbor counts share one line, so the line
			// is cut at " Valid neighbors: " and each half goes to its own helper.
			if(currentLine.startsWith("AP-") && currentLine.contains(" Valid neighbors: ") && currentLine.contains("Relevant neighbors: "))
			{
				// OS6.2
				
				if (currentPage == null)
				{
					currentPage = new Page(getTable());
					
					currentPage.getHeader().getColumns().add(nameHeaderColumn);
					currentPage.getHeader().getColumns().add(ipAddressHeaderColumn);	
					currentPage.getHeader().getColumns().add(channelHeaderColumn);
					currentPage.getHeader().getColumns().add(eirpHeaderColumn);	
					currentPage.getHeader().getColumns().add(maxEirpHeaderColumn);
					currentPage.getHeader().getColumns().add(edgeHeaderColumn);
					currentPage.getHeader().getColumns().add(clientDensityHeaderColumn);
					currentPage.getHeader().getColumns().add(validNeighborsHeaderColumn);
					currentPage.getHeader().getColumns().add(relevantNeighborsHeaderColumn);
					
					getTable().getPages().add(currentPage);
				}
				
				currentRow = new Row(currentPage);
				
				int pre62LineEnd = currentLine.indexOf(" Valid neighbors: ");
				
				processApLine(currentLine.substring(0, pre62LineEnd), currentRow);
				// The + 1 skips the leading space, so the tail starts with "Valid".
				processApLine62(currentLine.substring(pre62LineEnd + 1), currentRow);
				
				// A new AP row closes any open neighbor marker, so a later block needs its own
				// "Neighbor Data" line.
				markerLine = -1;
				
				currentPage.getRows().add(currentRow);
				
				removeExtraLine = true;
			}
			else if(currentLine.startsWith("AP-"))
			{
				if (currentPage == null)
				{
					currentPage = new Page(getTable());
					
					currentPage.getHeader().getColumns().add(nameHeaderColumn);
					currentPage.getHeader().getColumns().add(ipAddressHeaderColumn);	
					currentPage.getHeader().getColumns().add(channelHeaderColumn);
					currentPage.getHeader().getColumns().add(eirpHeaderColumn);	
					currentPage.getHeader().getColumns().add(maxEirpHeaderColumn);
					currentPage.getHeader().getColumns().add(edgeHeaderColumn);
					currentPage.getHeader().getColumns().add(clientDensityHeaderColumn);
					
					getTable().getPages().add(currentPage);
				}
				
				currentRow = new Row(currentPage);
				
				processApLine(currentLine, currentRow);
				
				markerLine = -1;
				
				currentPage.getRows().add(currentRow);
				
			}
			else if(currentLine.startsWith("AP:")) //OS6.3
			{
				if (currentPage == null)
				{
					currentPage = new Page(getTable());
					
					currentPage.getHeader().getColumns().add(nameHeaderColumn);
					currentPage.getHeader().getColumns().add(macAddressHeaderColumn);
					currentPage.getHeader().getColumns().add(channelHeaderColumn);
					currentPage.getHeader().getColumns().add(eirpHeaderColumn);
					currentPage.getHeader().getColumns().add(maxEirpHeaderColumn);
					currentPage.getHeader().getColumns().add(edgeHeaderColumn);
					currentPage.getHeader().getColumns().add(clientDensityHeaderColumn);
					currentPage.getHeader().getColumns().add(validNeighborsHeaderColumn);
					currentPage.getHeader().getColumns().add(relevantNeighborsHeaderColumn);
					currentPage.getHeader().getColumns().add(rxProbeReportsHeaderColumn);
					currentPage.getHeader().getColumns().add(movesHeaderColumn);
					currentPage.getHeader().getColumns().add(stickyHeaderColumn);
					currentPage.getHeader().getColumns().add(bandsteerHeaderColumn);
					currentPage.getHeader().getColumns().add(loadbalHeaderColumn);
					
					getTable().getPages().add(currentPage);
				}
				
				currentRow = new Row(currentPage);
				
				processApLine63(currentLine, currentRow);
				
				// The two lines after a colon-layout AP line carry further fields and are read
				// only when both exist; the loop does not skip them and still visits them
				// afterwards.
				if (currentLineNo < contentLines.size() - 2)
				{
					processApLine63Additional1(contentLines.get(currentLineNo + 1), currentRow);
					processApLine63Additional2(contentLines.get(currentLineNo + 2), currentRow);
				}
				
				markerLine = -1;
				
				currentPage.getRows().add(currentRow);
				
				removeExtraLine = true;
			}
			else if(currentLine.equals(""))
			{	
				markerLine = -1;
				currentRow = null;
				subPage = null;
			}
			else if(currentLine.equals("No Neighbor Data Found"))
			{
				markerLine = -1;
				currentRow = null;
				subPage = null;
			}
			else if(currentLine.equals("Neighbor Data"))
			{
				// Opens a neighbor block; its sub-page is built when the loop reaches the next
				// line that matches none of the branches above.
				markerLine = currentLineNo;
			}	
			else if (subPage == null && markerLine >= 0)
			{
				if (contentLines.size() > markerLine + 3)
				{
					subPage = createPage(this.getTable(), contentLines.get(markerLine + 3), contentLines.get(markerLine + 2));
					currentLineNo +=2;
				}
			}
			else if (currentRow != null && subPage != null)
			{
				// Only lines past the sub-page's header area become sub-rows of the current AP
				// row.
				if(currentLineNo > markerLine + 3)
				{
					Row subRow = createRow(currentLine, subPage);
					currentRow.getSubRows().add(subRow);
				}
			}
		}
		
		// Trimming covers every row of every page, including rows from plain "AP-" lines; a row
		// with no sub-rows is left alone.
		if (removeExtraLine)
		{
			for (Page page : this.getTable().getPages())
			{
				for (Row row : page.getRows())
				{
					int numSubRows = row.getSubRows().size();
					if (numSubRows > 0)
					{
						row.getSubRows().remove(numSubRows - 1);
					}					
				}
			}
		}
	}
	
	/**
	 * Splits on ':' and reads the fields from the end, so an AP name containing colons is kept
	 * whole. Everything before the last seven parts is rejoined with ':' and its first three
	 * characters are dropped. Example: "AP-n1:p:36:20:23-1:e:u:7" gives 8 parts, name "n1", IP
	 * "p", channel "36", EIRP "20", MaxEIRP "23", edge "e" and client density "7"; the part before
	 * last is not read.
	 */
	private void processApLine(String line, Row currentRow) {
		
		String apName;
		Column ipAddressColumn;
		String[] splitApLine;
		
		splitApLine = line.split(":");
		
		// With fewer than eight parts the row gets no cells, though parse still adds it to the
		// page.
		if (splitApLine.length < 8) {
			// nothing to do
			return;
		}
		
		apName = "";
		for (int i = 0 ; i < splitApLine.length - 7 ; i++)
		{
			apName += splitApLine[i];
			if(i != splitApLine.length - 7 - 1)
			{
				apName += ":";
			}
		}
		
		Column nameColumn = new Column(nameHeaderColumn);
		nameColumn.setContent(apName.substring(3));
		
		currentRow.getColumns().add(nameColumn);
		
		ipAddressColumn = new Column(ipAddressHeaderColumn);
		ipAddressColumn.setContent(splitApLine[splitApLine.length - 7]);
		currentRow.getColumns().add(ipAddressColumn);				
		
		Column channelColumn = new Column(channelHeaderColumn);
		channelColumn.setContent(splitApLine[splitApLine.length - 6]);				
		currentRow.getColumns().add(channelColumn);
		
		Column currentTransmitPowerColumn = new Column(eirpHeaderColumn);
		currentTransmitPowerColumn.setContent(splitApLine[splitApLine.length - 5]);				
		currentRow.getColumns().add(currentTransmitPowerColumn);
		
		Column maxTransmitPowerColumn = new Column(maxEirpHeaderColumn);
		// Only the text before the first '-' is kept, so "23-1" gives "23".
		String maxEIRP = splitApLine[splitApLine.length - 4].split("-")[0];
		maxTransmitPowerColumn.setContent(maxEIRP);				
		currentRow.getColumns().add(maxTransmitPowerColumn);
		
		Column edgeColumn = new Column(edgeHeaderColumn);
		edgeColumn.setContent(splitApLine[splitApLine.length - 3]);				
		currentRow.getColumns().add(edgeColumn);
		
		Column clientDensityColumn = new Column(clientDensityHeaderColumn);
		clientDensityColumn.setContent(splitApLine[splitApLine.length - 1]);				
		currentRow.getColumns().add(clientDensityColumn);
	}
	
	/**
	 * Expects the tail "Valid neighbors: X Relevant neighbors: Y" with single spaces, so the split
	 * puts X at index 2 and Y at index 5; any other spacing shifts both.
	 */
	private void processApLine62(String line, Row currentRow) {
		
		String[] splitApLine = line.split(" ");
		
		Column validNeighborsColumn = new Column(validNeighborsHeaderColumn);
		validNeighborsColumn.setContent(splitApLine[2]);				
		currentRow.getColumns().add(validNeighborsColumn);
		
		Column relevantNeighborsColumn = new Column(relevantNeighborsHeaderColumn);
		relevantNeighborsColumn.setContent(splitApLine[5]);
		currentRow.getColumns().add(relevantNeighborsColumn);
	}
	
	/**
	 * Splits on single spaces and reads the last six tokens, cutting a fixed-length label prefix
	 * of 4, 8, 5, 5 and 5 characters off the five it uses; the third-to-last token is not read.
	 * The tokens before them are rejoined with spaces to form the name, minus the three leading
	 * characters of the "AP:" prefix that parse checked.
	 */
	private void processApLine63(String line, Row currentRow) {
		
		String[] splitApLine = line.split(" ");
		
		// At least seven tokens are needed: one name token plus the six trailing fields.
		if (splitApLine.length < 7) {
			// nothing to do
			return;
		}
		
		String apName = "";
		for (int i = 0 ; i < splitApLine.length - 6 ; i++)
		{
			apName += splitApLine[i];
			if(i != splitApLine.length - 6 - 1)
			{
				apName += " ";
			}
		}
		
		Column nameColumn = new Column(nameHeaderColumn);
		nameColumn.setContent(apName.substring(3));				
		currentRow.getColumns().add(nameColumn);
		
		Column macAddressColumn = new Column(macAddressHeaderColumn);
		macAddressColumn.setContent(splitApLine[splitApLine.length - 6].substring(4));			
		currentRow.getColumns().add(macAddressColumn);	
		
		Column channelColumn = new Column(channelHeaderColumn);
		channelColumn.setContent(splitApLine[splitApLine.length - 5].substring(8));				
		currentRow.getColumns().add(channelColumn);
		
		Column currentTransmitPowerColumn = new Column(eirpHeaderColumn);
		currentTransmitPowerColumn.setContent(splitApLine[splitApLine.length - 4].substring(5));				
		currentRow.getColumns().add(currentTransmitPowerColumn);
		
		Column maxTransmitPowerColumn = new Column(maxEirpHeaderColumn);
		String maxEIRP = splitApLine[splitApLine.length - 2].substring(5);
		maxTransmitPowerColumn.setContent(maxEIRP);				
		currentRow.getColumns().add(maxTransmitPowerColumn);
		
		Column edgeColumn = new Column(edgeHeaderColumn);
		edgeColumn.setContent(splitApLine[splitApLine.length - 1].substring(5));				
		currentRow.getColumns().add(edgeColumn);
	}
	
	/**
	 * Splitting on spaces and colons must give exactly 16 tokens, with the values at indices 2, 6,
	 * 10 and 15; any other count adds none of the four cells.
	 */
	private void processApLine63Additional1(String line, Row currentRow) {
		
		String[] splitApLine = line.split("[ :]");
		
		if (splitApLine.length != 16) {
			// nothing to do
			return;
		}
		
		Column clientDensityColumn = new Column(clientDensityHeaderColumn);
		clientDensityColumn.setContent(splitApLine[2]);				
		currentRow.getColumns().add(clientDensityColumn);
		
		Column validNeighborsColumn = new Column(validNeighborsHeaderColumn);
		validNeighborsColumn.setContent(splitApLine[6]);				
		currentRow.getColumns().add(validNeighborsColumn);
		
		Column relevantNeighborsColumn = new Column(relevantNeighborsHeaderColumn);
		relevantNeighborsColumn.setContent(splitApLine[10]);				
		currentRow.getColumns().add(relevantNeighborsColumn);
		
		Column rxProbeReportsColumn = new Column(rxProbeReportsHeaderColumn);
		rxProbeReportsColumn.setContent(splitApLine[15]);				
		currentRow.getColumns().add(rxProbeReportsColumn);
	}
	
	/**
	 * Needs exactly 8 tokens after splitting on spaces and colons; the odd indices 1, 3, 5 and 7
	 * hold the moves, sticky, bandsteer and loadbal values, and the even ones are not read.
	 */
	private void processApLine63Additional2(String line, Row currentRow) {
		
		String[] splitApLine = line.split("[ :]");

		if (splitApLine.length != 8) {
			// nothing to do
			return;
		}
		
		Column movesColumn = new Column(movesHeaderColumn);
		movesColumn.setContent(splitApLine[1]);				
		currentRow.getColumns().add(movesColumn);
		
		Column stickyColumn = new Column(stickyHeaderColumn);
		stickyColumn.setContent(splitApLine[3]);				
		currentRow.getColumns().add(stickyColumn);
		
		Column bandsteerColumn = new Column(bandsteerHeaderColumn);
		bandsteerColumn.setContent(splitApLine[5]);				
		currentRow.getColumns().add(bandsteerColumn);
		
		Column loadbalColumn = new Column(loadbalHeaderColumn);
		loadbalColumn.setContent(splitApLine[7]);				
		currentRow.getColumns().add(loadbalColumn);
	}

}
