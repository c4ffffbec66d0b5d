/*
 * Serves one table row per listed mix, in getMixes(true) order, showing name, MOD, END and the
 * deco flag. Rows are built once in the constructor, so mixes created later do not appear until a
 * new model is made. Only the deco column is editable: the edit goes to the Mix, which saves
 * itself, and the row then recomputes MOD and END. removeRow deletes the mix's file and list
 * entry, then refreshes the dive panel's mix combo box.
 */
package zalveto.hardware;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import zalveto.decomodel.Tools;
import zalveto.dive.DiverConfig;
import zalveto.ihm.DivePanel;

public class MixTableModel extends AbstractTableModel {

    //Table repainted after an edit
    private JTable myJTable = null;
    private List<HardConfEntry> data;
    private String[] columnNames = new String[]{"Mix", "MOD", "END", "Deco"};
    private Class[] columnClasses = new Class[]{String.class, Integer.class, Integer.class, Boolean.class};

    public MixTableModel(JTable j) {
        super();
        myJTable = j;
        data = new ArrayList<HardConfEntry>();
        for (Mix gas : Mix.getMixes(true)) {
            data.add(new HardConfEntry(gas));
        }
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    public int getRowCount() {
        return data.size();
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return data.get(rowIndex).get(columnIndex);
    }

    @Override
    public Class getColumnClass(int col) {
        return columnClasses[col];
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Column 3 is the deco flag, the only cell set() acts on.
        return col == 3;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        //Set the new value
        data.get(row).set(value, col);
        // The whole table is repainted so the recomputed MOD and END are shown with the flag.
        myJTable.repaint();

    }

    public void removeRow(int row) {
        // The row is looked up by its displayed name, case-insensitively. A name not found is
        // printed, and the row is still dropped.
        Mix mix = Mix.getMix((String) data.get(row).get(0));
        if (mix != null) {
            mix.delete();
        } else {
            System.err.println(data.get(row).get(0));
        }
        data.remove(row);
        fireTableDataChanged();
        DivePanel.updateMixComboBox();
    }

    private class HardConfEntry {

        public Mix gas = null;
        /**
         * MOD starts at -1 so updateEND can tell that it has not been computed yet.
         */
        public int MOD = -1,  END;
        public Integer volume = null,  pressure = null;

        private double round(double v) {
            // Rounds to one decimal, e.g. 39.99999 becomes 40.0.
            return Math.round(v * 10) / 10.0;
        }

        private void updateMOD() {
            //Take decoPO2Max or bottomPO2Max
            double PO2max = gas.isUseForDeco() ? DiverConfig.decoPO2Max : DiverConfig.bottomPO2Max;
            //Need Mathematics Round cause there is small error on java
            MOD = (int) Math.floor(round(Tools.ata2meter(PO2max / gas.getFO2())));
        }

        private void updateEND() {
            if (gas.getFN2() == 0) {
                END = 0; //No nitrogen, no narcosis
                return;
            }
            if (MOD < 0) {
                updateMOD();
            } //Assumes the non-O2 part of the gas is equivalent to air
            //Need Mathematics Round cause there is small error on java
            END = (int) Math.ceil(round(Tools.ata2meter(gas.getFN2() / 0.79 * Tools.meter2ata(MOD))));
            // Shallow results can convert to a negative depth, so they are clamped to zero.
            if (END < 0) {
                END = 0;
            }
        }

        private HardConfEntry() {
        }

        public HardConfEntry(Mix gas) {
            this();
            this.gas = gas;
            updateMOD();
            updateEND();
        }

        /**
         *
         * @param col int
         * @return Object
         */
        public Object get(int col) {
            Object o = null;
            switch (col) {
                case 0:
                    o = gas.toString();
                    break; //Mix, Gas
                case 1:
                    o = MOD;
                    break; //MOD
                case 2:
                    o = END;
                    break; //END
                case 3:
                    o = gas.isUseForDeco();
                    break; //Deco
                default:
                    break;
            }
            return o;
        }

        /**
         *
         * @param val Object
         * @param col int
         */
        public void set(Object val, int col) {
            switch (col) {
                case 3:
                    gas.setUseForDeco((Boolean) val);
                    updateMOD();
                    updateEND();
                    break;
                default:
                    break;
            }
        }
    }
}
