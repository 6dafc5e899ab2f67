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

-- A save of a context and source that PROJECT_MEM holds already updates that row, and every update
-- (a re-save, or a removal setting tra to null) stamps changedate, so that changes since a date see it.
create or replace function project_mem_save() returns trigger as $$
begin
	if tg_op = 'INSERT' then
		update PROJECT_MEM set tra = new.tra, note = new.note, props = new.props, changer = new.author
			where context is not distinct from new.context and src = new.src;
		if found then
			return null;
		end if;
	else
		new.changedate := now();
	end if;
	return new;
end
$$ language plpgsql;
create or replace trigger project_mem_save before insert or update on PROJECT_MEM
	for each row execute function project_mem_save();
