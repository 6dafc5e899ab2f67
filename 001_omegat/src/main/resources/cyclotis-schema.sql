-- Tables of the Cyclotis memories, in their plainest form: psql -d <database> -f cyclotis-schema.sql
create extension if not exists pg_trgm;
create extension if not exists hstore;

-- Translation memory (tm.PostgresqlMemory, table=MEM); MEM_ID names the memory a row belongs to.
create table if not exists MEM (
	src text not null,
	tra text,
	author text,
	date timestamp default now(),
	changer text,
	changedate timestamp,
	note text,
	props hstore,
	context text,
	mem_id integer
);
create index if not exists mem_src_trgm on MEM using gist (src gist_trgm_ops);

-- Glossary (glos.PostgresqlGlossary, table=GLOSSARY).
create table if not exists GLOSSARY (
	src text not null,
	tra text,
	note text
);

-- Project memory (proj.PostgresqlProjectMemory, table=PROJECT_MEM).
create table if not exists PROJECT_MEM (
	src text not null,
	tra text,
	author text,
	date timestamp default now(),
	changer text,
	changedate timestamp,
	note text,
	props hstore,
	context text
);
