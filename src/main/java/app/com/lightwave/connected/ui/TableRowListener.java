package app.com.lightwave.connected.ui;

public interface TableRowListener {
    void onRowSelected(int rowId, int position);
}
