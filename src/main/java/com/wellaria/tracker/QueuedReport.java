/*
 * Carries one report read back from the queue: its row id, its destination, the framed message
 * bytes and the id as UTF-8 text.
 */
package com.wellaria.tracker;

class QueuedReport {

    public long id;
    public int dest;
    public byte[] data, formattedId;

    QueuedReport(long id,
                 int dest,
                 byte[] data,
                 byte[] formattedId) {
        this.id = id;
        this.dest = dest;
        this.data = data;
        this.formattedId = formattedId;
    }

    public boolean hasLocation() {
        return true;
    }
}
