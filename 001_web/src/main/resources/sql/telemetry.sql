-- The two telemetry tables that TimeTest reads (Oracle; H2 stands in with MODE=Oracle)
create table v3hktlmsrcfields (
  tlmsrcid_pk number(10) primary key,
  utlmid_fk number(10) not null,
  srcid_fk number(10) not null
);

create table v3hkstatvalfields (
  stattlmsrc_fk number(10) not null references v3hktlmsrcfields(tlmsrcid_pk),
  usecs0 timestamp not null,
  usecs1 timestamp not null,
  valuemin number,
  valuemax number,
  sumv number,
  sumsq number,
  numvalues number(10)
);
