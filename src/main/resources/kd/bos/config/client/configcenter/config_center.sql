CREATE TABLE IF NOT EXISTS t_config_center (
    fcluster VARCHAR(100) NOT NULL,
    fapp VARCHAR(100) NOT NULL,
    ftype VARCHAR(50) NOT NULL,
    fkey VARCHAR(200) NOT NULL,
    fvalue VARCHAR,
    PRIMARY KEY (fcluster, fapp, ftype, fkey)
);
