/*
 * Reads the encrypted index assets and assembles a SearchIndex. load decrypts the master file
 * through readIndex into one IndexBlock per stored block and packs those blocks with buildIndex.
 * It then records a block order for every language: the identity order for "en", and otherwise a
 * decrypted table read from that language's blocks file. Both readers take their Cipher from
 * CipherFactory and decode values in big-endian order. rowWeights must be filled before buildIndex
 * runs, which the constructor ensures.
 */
package com.elnevia;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import com.elnevia.apiinstance.AssetProvider;

/**
 * Loads the binary index data files.
 */
public class WordIndexLoader {
    /**
     * Replaced wholesale by setBlocks once readIndex finishes.
     */
    private List<IndexBlock> blocks = new ArrayList(627);
    private long[] rowWeights;

    public WordIndexLoader() {
        this.initRowWeights();
    }

    public static SearchIndex load(AssetProvider provider) throws IOException {
        InputStream inWords = provider.open("att/master.w3w");
        WordIndexLoader data;
        try {
            data = readIndex(inWords);
        } finally {
            inWords.close();
        }
        // The same loader supplies the block list, so the English identity order below has one
        // entry per parsed block.
        SearchIndex index = data.buildIndex(data.getBlocks());

        for (String language : BinarySearch.listLanguages(provider)) {
            InputStream inBlocks;
            short[] blockRows;

            if (language.equals("en")) {
                // No block table file for English, trivial mapping.
                blockRows = new short[data.getBlocks().size()];
                short i = 0;
                while (i < blockRows.length) {
                    blockRows[i] = i;
                    i++;
                }
            } else {
                inBlocks = provider.open("att/" + language + ".blocks");
                try {
                    blockRows = readBlockTable(inBlocks);
                } finally {
                    inBlocks.close();
                }
            }
            index.putLanguage(language, blockRows);
        }
        return index;
    }

    public static short[] readBlockTable(InputStream in) throws IOException {
        Cipher cipher;
        try {
            cipher = CipherFactory.create();
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new IOException("AES decrypting Cipher Exception", e);
        }
        CipherInputStream cin = new CipherInputStream(in, cipher);
        DataInputStream din = new DataInputStream(cin);
        // Holds exactly 627 big-endian shorts, one block number for each position in the language
        // order.
        ByteBuffer data = ByteBuffer.allocateDirect(2 * 627);
        ReadableByteChannel chan = Channels.newChannel(din);

        // A channel read may fill only part of the buffer, so reads repeat until all 1254 bytes
        // have arrived; a stream that ends early raises EOFException.
        while (data.remaining() > 0) {
            if (chan.read(data) < 0) {
                throw new EOFException("Block table ends after " + data.position() + " bytes");
            }
        }
        ((Buffer) data).rewind();
        din.close();
        cin.close();

        ShortBuffer sb = data.asShortBuffer();
        short[] blockRows = new short[627];
        sb.get(blockRows);

        return blockRows;
    }

    public static WordIndexLoader readIndex(InputStream in) throws IOException {
        Cipher cipher;
        try {
            cipher = CipherFactory.create();
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new IOException("AES decrypting Cipher Exception", e);
        }
        CipherInputStream cin = new CipherInputStream(in, cipher);
        DataInputStream din = new DataInputStream(cin);
        // The leading string is read and discarded, and the block count follows it. A negative
        // count makes the ArrayList constructor throw IllegalArgumentException.
        din.readUTF();
        short indexBlocks = din.readShort();
        WordIndexLoader result = new WordIndexLoader();
        List<IndexBlock> blocks = new ArrayList(indexBlocks);
        for (int i = 0; i < indexBlocks; i++) {
            int entries = din.readInt();
            short row = din.readShort();
            short[] columns = new short[entries];
            short[] rows = new short[entries];
            short[] counts = new short[entries];
            // One byte array is reused for the columns, rows and counts arrays, each holding
            // entries shorts. readFully throws EOFException if the stream ends first.
            byte[] data = new byte[(entries * 2)];
            din.readFully(data, 0, data.length);
            ByteBuffer.wrap(data).asShortBuffer().asReadOnlyBuffer().get(columns);
            din.readFully(data, 0, data.length);
            ByteBuffer.wrap(data).asShortBuffer().asReadOnlyBuffer().get(rows);
            din.readFully(data, 0, data.length);
            ByteBuffer.wrap(data).asShortBuffer().asReadOnlyBuffer().get(counts);
            blocks.add(new IndexBlock(row, columns, rows, counts));
        }
        din.close();
        cin.close();
        result.setBlocks(blocks);
        return result;
    }

    /**
     * Calculate row weights (approximate size) for row numbers 0 to 4319.
     */
    private void initRowWeights() {
        rowWeights = new long[4320];
        for (int i = 0; i < rowWeights.length; i++) {
            rowWeights[i] = (long) Math.max(1d, Math.floor(Math.cos(((i + 0.5d) / 24d - 90d) / 180d * Math.PI) * 1546d));
        }
    }

    public List<IndexBlock> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<IndexBlock> blocks) {
        this.blocks = blocks;
    }

    public SearchIndex buildIndex(List<IndexBlock> blocks) {
        int totalEntries = 0;
        for (IndexBlock b : blocks) {
            totalEntries += b.columns.length;
        }

        long[] blockMetres = new long[blocks.size()];
        long[][] blockEntries = new long[blocks.size()][];
        long[] sortedEntries = new long[totalEntries];

        int sortIndex = 0;
        for (int blockNum = 0; blockNum < blocks.size(); blockNum++) {
            final IndexBlock ib = blocks.get(blockNum);
            long metres = 0;
            blockEntries[blockNum] = new long[ib.columns.length];

            for (int entry = 0; entry < blockEntries[blockNum].length; entry++) {
                // Each entry packs three values: the weight accumulated by the block's earlier
                // entries shifted left 27, its column shifted left 13, and its row.
                blockEntries[blockNum][entry] = (metres << 27)
                        + ((long) ib.columns[entry] << 13)
                        + ib.rows[entry];
                // Adds this entry's row weight times its count. For example, a row weight of 1000
                // with a count of 3 raises the next entry's base by 3000. A row outside 0 to 4319
                // throws ArrayIndexOutOfBoundsException.
                metres += rowWeights[ib.rows[entry]] * ib.counts[entry];
                // The search key orders by row, then column, then block number and entry index, so
                // sorting puts all entries for one row and column next to each other.
                sortedEntries[sortIndex++] = ((long) ib.rows[entry] << 42)
                        + ((long) ib.columns[entry] << 28)
                        + (blockNum << 18)
                        + entry;
            }
            blockMetres[blockNum] = metres;
        }

        // Sorting puts sortedKeys in order for the binary search in SearchIndex.offsetOf.
        Arrays.sort(sortedEntries);

        SearchIndex index = new SearchIndex();
        // The per-block totals become rowTotals, which SearchIndex scales by 1546 when it sums
        // blocks in a language order.
        index.setRowTotals(blockMetres);
        index.setBlockEntries(blockEntries);
        index.setSortedKeys(sortedEntries);
        return index;
    }
}
