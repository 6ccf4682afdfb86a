-- KEYS[1] the wait queue; ARGV[1] a wait id. Its index, or -1 when not queued.
local items = redis.call('lrange', KEYS[1], 0, -1)
for i, item in ipairs(items) do
    if item == ARGV[1] then
        return i - 1
    end
end
return -1
