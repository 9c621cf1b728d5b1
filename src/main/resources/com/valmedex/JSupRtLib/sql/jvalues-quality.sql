-- The jvalues table for a DBConnection built with jvaluesHaveQuality true: as jvalues.sql, with
-- the quality code (JSupInterface.ValueQuality.Q.qValue) as the fourth column.
CREATE TABLE jvalues (
    id VARCHAR(20) NOT NULL,
    datetime DATETIME NOT NULL,
    value DOUBLE NOT NULL,
    quality INT NOT NULL
);
