-- The jvalues table read and written by com.valmedex.JSupRtLib.sql.DBConnection (MySQL/MariaDB).
-- Rows are inserted without a column list, so the columns are in this order.
CREATE TABLE jvalues (
    id VARCHAR(20) NOT NULL,
    datetime DATETIME NOT NULL,
    value DOUBLE NOT NULL
);
